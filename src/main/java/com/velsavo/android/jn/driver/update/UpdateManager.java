/*
 * Runs an app update in steps. showUpdate asks the user. showDownloadDialog opens a progress
 * dialog that cannot be dismissed by back or outside taps and starts downloadApk on a ThreadUtil
 * worker. The worker streams the apk into app storage and posts progress through mHandler, so it
 * never touches views itself. When the stream ends, the main thread closes the dialog and opens
 * the system installer. The cancel button sets a volatile flag that stops the copy loop and
 * deletes the partial file.
 */
package com.velsavo.android.jn.driver.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.velsavo.android.jn.driver.R;
import com.velsavo.android.jn.driver.model.VersionUpdateInfo;
import com.velsavo.android.jn.driver.util.ThreadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 软件更新: 提示对话框, 下载 apk (带进度条), 下载完成后调起安装
 */
public class UpdateManager {
	/**
	 * Connect and read timeout for the download, in milliseconds.
	 */
	private static final int TIMEOUT = 15 * 1000;
	/**
	 * A fixed file name, so each download overwrites the previous file.
	 */
	private static final String APK_NAME = "driver_update.apk";

	private Context mContext;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	/** 用户点了取消下载 */
	private volatile boolean cancelUpdate = false;
	/**
	 * Bound to the main looper, so the worker can post UI updates through it.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/** 显示更新提示对话框 */
	public void showUpdate(final VersionUpdateInfo info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_update_title);
		builder.setMessage(info.getContent());
		builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog(info);
			}
		});
		builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showDownloadDialog(VersionUpdateInfo info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_updating);
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The copy loop checks this before every read, and postFinish checks it again.
				cancelUpdate = true;
			}
		});
		// 只能通过取消按钮关闭, 否则下载会在后台继续
		builder.setCancelable(false);
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		// Reset before starting, so a cancel from an earlier run does not stop this one.
		cancelUpdate = false;
		downloadApk(info.getUrl());
	}

	private void downloadApk(final String url) {
		ThreadUtil.executeMore(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				File apkFile = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					// Any final status other than 200 goes to the IOException path by this throw.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + conn.getResponseCode());
					}
					// -1 when the server sends no length; progress is then never updated.
					long length = conn.getContentLength();
					// Uses app-specific external storage when available, otherwise internal files.
					File dir = mContext.getExternalFilesDir(null);
					if (dir == null) {
						dir = mContext.getFilesDir();
					}
					apkFile = new File(dir, APK_NAME);
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(apkFile);
					boolean finished = false;
					try {
						byte[] buf = new byte[4096];
						long count = 0;
						int lastPercent = -1;
						// Cancel takes effect between reads; a read that is blocked waits up to
						// TIMEOUT first.
						while (!cancelUpdate) {
							int numread = is.read(buf);
							// End of stream is the only way the download is marked finished.
							if (numread < 0) {
								finished = true;
								break;
							}
							fos.write(buf, 0, numread);
							count += numread;
							if (length > 0) {
								// Percent of bytes received, for example 2048 of 8192 gives 25.
								// Multiplying before dividing keeps integer precision, and long
								// arithmetic avoids overflow on large files.
								int percent = (int) (count * 100 / length);
								// Posts only when the whole-number percent changes, so there are
								// at most 101 posts instead of one for every 4 KB chunk.
								if (percent != lastPercent) {
									lastPercent = percent;
									postProgress(percent);
								}
							}
						}
					} finally {
						// Both streams are closed on every exit, including a failed read or write.
						fos.close();
						is.close();
					}
					if (finished) {
						postFinish(apkFile);
					} else {
						// 已取消, 删除不完整的文件
						apkFile.delete();
					}
				} catch (IOException e) {
					// On failure the partial file is deleted and the dialog is closed on the main
					// thread.
					e.printStackTrace();
					if (apkFile != null) {
						apkFile.delete();
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							dismissDownloadDialog();
						}
					});
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	private void postProgress(final int percent) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgress != null) {
					mProgress.setProgress(percent);
				}
			}
		});
	}

	private void postFinish(final File apkFile) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// A cancel pressed while this task was waiting in the queue prevents the install.
				if (cancelUpdate) {
					return;
				}
				dismissDownloadDialog();
				installApk(apkFile);
			}
		});
	}

	private void dismissDownloadDialog() {
		if (mDownloadDialog != null) {
			mDownloadDialog.dismiss();
		}
	}

	/** 调起系统安装界面 */
	private void installApk(File apkFile) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// This MIME type makes the system send the intent to its package installer.
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Required because mContext is not necessarily an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
