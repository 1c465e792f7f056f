/*
 * Lets a driver photograph a task in three slots, or four when the task's isWyk flag is set, and
 * upload the photos. Tapping a slot records it in clickView and starts the camera, which writes to
 * a fresh file. onActivityResult decodes and shrinks that file, and setBitmap puts it in the
 * matching bitmapN field, marks it not yet uploaded and saves its path in SPUtils under the order
 * id plus a per-slot key. initData reads those saved paths back on a worker thread, so photos
 * survive leaving and reopening the screen. sendPicture uploads each slot not yet sent on a worker
 * thread and, when every required slot succeeds, opens the task-complete screen; the bitmap fields
 * and success flags are shared between the main thread and that worker.
 */
package com.velsavo.android.jn.driver.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsavo.android.jn.driver.GlobalApplication;
import com.velsavo.android.jn.driver.R;
import com.velsavo.android.jn.driver.help.CommonHelp;
import com.velsavo.android.jn.driver.model.TaskBean;
import com.velsavo.android.jn.driver.tools.CustomToast;
import com.velsavo.android.jn.driver.util.SPUtils;
import com.velsavo.android.jn.driver.util.ThreadUtil;
import com.velsavo.android.jn.driver.util.UploadUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@ContentView(R.layout.activity_take_picture)
public class TakePictureActivity extends Activity {
	private static final String LOG_TAG = "TakePictureActivity";
	private Context mContext;
	private TaskBean mTaskBean;
	private String orderId;
	@ViewInject(R.id.come_back_btn)
	private Button backBtn = null;

	@ViewInject(R.id.left_top_img)
	private ImageView leftTopImg = null;

	@ViewInject(R.id.right_top_img)
	private ImageView rightTopImg = null;

	@ViewInject(R.id.left_bottom_img)
	private ImageView leftBottomImg = null;

	@ViewInject(R.id.right_bottom_img)
	private ImageView rightBottomImg = null;

	@ViewInject(R.id.left_top_layout)
	private FrameLayout leftTopLayout = null;

	@ViewInject(R.id.right_top_layout)
	private FrameLayout rightTopLayout = null;

	@ViewInject(R.id.left_bottom_layout)
	private FrameLayout leftBottomLayout = null;

	@ViewInject(R.id.right_bottom_layout)
	private FrameLayout rightBottomLayout = null;

	@ViewInject(R.id.left_top_info_layout)
	private RelativeLayout leftTopInfoLayout = null;

	@ViewInject(R.id.right_top_info_layout)
	private RelativeLayout rightTopInfoLayout = null;

	@ViewInject(R.id.left_bottom_info_layout)
	private RelativeLayout leftBottomInfoLayout = null;

	@ViewInject(R.id.right_bottom_info_layout)
	private RelativeLayout rightBottomInfoLayout = null;

	@ViewInject(R.id.left_top_tv)
	private TextView leftTopTv = null;

	@ViewInject(R.id.right_top_tv)
	private TextView rightTopTv = null;

	@ViewInject(R.id.left_bottom_tv)
	private TextView leftBottomTv = null;

	@ViewInject(R.id.right_bottom_tv)
	private TextView rightBottomTv = null;

	@ViewInject(R.id.send_btn)
	private Button sendBtn = null;

	/**
	 * Target file handed to the camera. It is saved in onSaveInstanceState because the camera
	 * result may reach a recreated instance, and it is null when the picture folder could not be
	 * made.
	 */
	private Uri fileUri;
	public static final int MEDIA_TYPE_IMAGE = 1;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private Handler mHandler = new Handler();
	/**
	 * Image view of the slot that the pending camera shot belongs to. setBitmap compares it by
	 * identity with the four slot views to pick the bitmap field and preference key.
	 */
	private ImageView clickView;
	private ProgressDialog mProgressDialog;
	/**
	 * Copied from the task. When true, the fourth slot is shown, required by sendPicture and
	 * uploaded.
	 */
	private boolean isWyk = false;
	/** 发送线程在用 bitmap1-4 时为真 */
	private volatile boolean isSending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		mContext = this;
		ViewUtils.inject(this);
		// 相机打开期间本界面可能被系统回收: 找回要存照片的文件和格子
		if (savedInstanceState != null) {
			fileUri = savedInstanceState.getParcelable("fileUri");
			clickView = (ImageView) findViewById(savedInstanceState.getInt("clickView"));
		}
		Intent intent = this.getIntent();
		if (intent != null) {
			// Without a task bean nothing below runs: orderId stays null, no dialog is made and no
			// saved photos are loaded.
			mTaskBean = (TaskBean) intent.getSerializableExtra("taskbean");
			if (mTaskBean != null) {
				isWyk = mTaskBean.getIsWyk();
				if (!isWyk) {
					// 非 isWyk 时隐藏第四张图片
					rightBottomLayout.setVisibility(View.INVISIBLE);
				} else {
					rightBottomLayout.setVisibility(View.VISIBLE);
				}
				orderId = mTaskBean.getOrderId();
				mProgressDialog = new ProgressDialog(this);
				// 发送中不能关掉, 以免重拍或离开时发送线程还在用照片
				mProgressDialog.setCancelable(false);
				initData();
				// Registers this screen with the application under the order id; both back paths
				// remove it again before finishing.
				GlobalApplication.getInstance().addActivity(this,
						mTaskBean.getOrderId());
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back removes this screen from the application's list before finishing, as the back
		// button in onItemClick does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GlobalApplication.getInstance().deleteActivity(this);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initData() {
		// Android treats a sample size that is not a power of two as the power of two below it, so
		// 10 acts as 8 and cuts each side to an eighth, e.g. 4000x3000 decodes as 500x375.
		final BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
		factoryOptions.inJustDecodeBounds = false;
		factoryOptions.inSampleSize = 10;
		factoryOptions.inPurgeable = true;
		ThreadUtil.executeMore(new Runnable() {
			@Override
			public void run() {
				// Keys are orderId plus a fixed suffix that matches the ones setBitmap writes, so
				// each order keeps its own four paths. A path with no decodable file gives null,
				// which compressBmpFromBmp passes through, leaving that slot empty.
				String picture1 = (String) SPUtils.get(mContext, orderId
						+ "key_picture_one", "");
				String picture2 = (String) SPUtils.get(mContext, orderId
						+ "key_picture_two", "");
				String picture3 = (String) SPUtils.get(mContext, orderId
						+ "key_picture_three", "");
				String picture4 = (String) SPUtils.get(mContext, orderId
						+ "key_picture_for", "");

				final Bitmap loaded1 = compressBmpFromBmp(BitmapFactory.decodeFile(picture1,
						factoryOptions));
				final Bitmap loaded2 = compressBmpFromBmp(BitmapFactory.decodeFile(picture2,
						factoryOptions));
				final Bitmap loaded3 = compressBmpFromBmp(BitmapFactory.decodeFile(picture3,
						factoryOptions));
				final Bitmap loaded4 = compressBmpFromBmp(BitmapFactory.decodeFile(picture4,
						factoryOptions));
				// Decoding runs on a worker thread. Slots and views are set only after posting to
				// mHandler, which was created with the activity on the main thread. A slot that a
				// camera result has filled meanwhile (after recreation) keeps that new photo.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap1 == null) {
							bitmap1 = loaded1;
						}
						if (bitmap2 == null) {
							bitmap2 = loaded2;
						}
						if (bitmap3 == null) {
							bitmap3 = loaded3;
						}
						if (bitmap4 == null) {
							bitmap4 = loaded4;
						}
						leftTopImg.setImageBitmap(bitmap1);
						rightTopImg.setImageBitmap(bitmap2);
						leftBottomImg.setImageBitmap(bitmap3);
						rightBottomImg.setImageBitmap(bitmap4);
						updateTopInfoLayout();
					}
				});
			}
		});
	}

	/**
	 * Current image of each slot, null when empty. These are written on the main thread and read
	 * by the send worker; isSending keeps onDestroy from recycling them mid-send.
	 */
	Bitmap bitmap1, bitmap2, bitmap3, bitmap4;

	/**
	 * Each slot's info overlay is visible exactly when its bitmap is null, so this must run again
	 * after any bitmap field changes.
	 */
	private void updateTopInfoLayout() {
		if (bitmap1 != null) {
			leftTopInfoLayout.setVisibility(View.GONE);
		} else {
			leftTopInfoLayout.setVisibility(View.VISIBLE);
		}
		if (bitmap2 != null) {
			rightTopInfoLayout.setVisibility(View.GONE);
		} else {
			rightTopInfoLayout.setVisibility(View.VISIBLE);
		}
		if (bitmap3 != null) {
			leftBottomInfoLayout.setVisibility(View.GONE);
		} else {
			leftBottomInfoLayout.setVisibility(View.VISIBLE);
		}
		if (bitmap4 != null) {
			rightBottomInfoLayout.setVisibility(View.GONE);
		} else {
			rightBottomInfoLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Picks a decode sample size from bounds already read into options. It is 1 when the image
	 * fits; otherwise it is the smaller of the rounded height and width ratios. E.g. 3000 wide by
	 * 4000 high, asked for 480x800: height 4000/800 = 5, width 3000/480 = 6.25 rounds to 6, result
	 * 5.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {

			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * 压缩bitmap
	 */
	private Bitmap compressBmpFromBmp(Bitmap image) {
		// Re-encodes as JPEG to bring the data near 100 KB, then decodes it back. The returned
		// bitmap carries the JPEG loss but keeps the input's dimensions, and null input gives
		// null.
		Bitmap bitmap = null;
		if (null != image) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int options = 100;
			// The first pass uses quality 50. While the output is 101 KB or more (integer division
			// by 1024), the stream is cleared and re-encoded with options lowered by 10 each time,
			// so the retries run at 90, 80, 70 and so on.
			image.compress(Bitmap.CompressFormat.JPEG, 50, baos);
			while (baos.toByteArray().length / 1024 > 100) {// 再次压缩
				baos.reset();
				options -= 10;
				image.compress(Bitmap.CompressFormat.JPEG, options, baos);
			}
			ByteArrayInputStream isBm = new ByteArrayInputStream(
					baos.toByteArray());
			bitmap = BitmapFactory.decodeStream(isBm, null, null);
		}

		return bitmap;
	}

	/**
	 * Two-pass decode: the first pass reads only the size into options, a sample size for a
	 * 480x800 target is then chosen, and the second pass decodes the pixels at that reduced size.
	 */
	public Bitmap getSmallBitmap(String filePath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, 480, 800);
		Log.e("demo_user", "\u7e2e\u653e\u6bd4\u4f8b\uff1a" + options.inSampleSize);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	@OnClick({ R.id.come_back_btn, R.id.left_top_layout, R.id.right_top_layout,
			R.id.left_bottom_layout, R.id.right_bottom_layout, R.id.send_btn })
	public void onItemClick(View view) {
		switch (view.getId()) {
		case R.id.come_back_btn:
			GlobalApplication.getInstance().deleteActivity(this);
			finish();
			break;
		case R.id.left_top_layout:
			// Remembers which slot the coming camera result belongs to before the camera is
			// launched.
			clickView = leftTopImg;
			takePick();
			break;
		case R.id.right_top_layout:
			clickView = rightTopImg;
			takePick();
			break;
		case R.id.left_bottom_layout:
			clickView = leftBottomImg;
			takePick();
			break;
		case R.id.right_bottom_layout:
			clickView = rightBottomImg;
			takePick();
			break;
		case R.id.send_btn:
			sendPicture();
			break;
		default:
			break;
		}
	}

	private void sendPicture() {
		// Every required slot must hold a photo before anything is sent: three slots, or four when
		// isWyk.
		if (isWyk) {
			if (bitmap1 == null || bitmap2 == null || bitmap3 == null
					|| bitmap4 == null) {
				CustomToast.showToast(mContext,
						R.string.toast_all_picture_uploaded);
				return;
			}
		} else {
			if (bitmap1 == null || bitmap2 == null || bitmap3 == null) {
				CustomToast.showToast(mContext,
						R.string.toast_all_picture_uploaded);
				return;
			}
		}
		// 发送线程
		isSending = true;
		if (mProgressDialog != null) {
			mProgressDialog.setMessage(getResources().getString(
					R.string.toast_uploading));
			mProgressDialog.show();
		}

		ThreadUtil.executeMore(new Runnable() {
			@Override
			public void run() {
				String picture1 = (String) SPUtils.get(mContext, orderId
						+ "key_picture_one", "");
				String picture2 = (String) SPUtils.get(mContext, orderId
						+ "key_picture_two", "");
				String picture3 = (String) SPUtils.get(mContext, orderId
						+ "key_picture_three", "");
				String picture4 = (String) SPUtils.get(mContext, orderId
						+ "key_picture_for", "");

				// Every slot uses the same endpoint, with orderId and the slot number 1 to 4 as
				// type.
				String url1 = String
						.format("http://www.upload-host.example/wyjy/wyjy/driver/uploadImg/orderId=%s&type=%s",
								orderId, 1);
				String url2 = String
						.format("http://www.upload-host.example/wyjy/wyjy/driver/uploadImg/orderId=%s&type=%s",
								orderId, 2);
				String url3 = String
						.format("http://www.upload-host.example/wyjy/wyjy/driver/uploadImg/orderId=%s&type=%s",
								orderId, 3);
				String url4 = String
						.format("http://www.upload-host.example/wyjy/wyjy/driver/uploadImg/orderId=%s&type=%s",
								orderId, 4);
				Date currentTime = new Date();
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				String strTime = formatter.format(currentTime);
				// Upload names are orderId, a yyyyMMddHHmmss stamp and a slot suffix, e.g. orderId
				// 42 gives 42, then 14 digits, then _3 for the third slot.
				String fileName = orderId + strTime;
				// Slots uploaded in an earlier attempt are skipped, so a later send resends only
				// the failed ones; setBitmap clears a slot's flag when that slot is retaken.
				if (!success1) {
					success1 = UploadUtils.uploadFile(bitmap1, url1, fileName
							+ "_1");
				}
				if (!success2) {
					success2 = UploadUtils.uploadFile(bitmap2, url2, fileName
							+ "_2");
				}
				if (!success3) {
					success3 = UploadUtils.uploadFile(bitmap3, url3, fileName
							+ "_3");
				}
				// The fourth slot is uploaded only for isWyk tasks, matching the check at the top
				// of this method.
				if (isWyk) {
					if (!success4) {
						success4 = UploadUtils.uploadFile(bitmap4, url4,
								fileName + "_4");
					}
				}
				// Results go back to the main thread, which owns the dialog and the views.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						isSending = false;
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						// Moving on needs the first three uploads, plus the fourth when isWyk.
						if (success1 && success2 && success3) {
							if (isWyk) {
								if (success4) {
									CustomToast.showToast(mContext,
											R.string.toast_photo_upload_success);
									CommonHelp.startTaskCompleteActivity(
											TakePictureActivity.this, mTaskBean);
								}
							} else {
								CustomToast.showToast(mContext,
										R.string.toast_photo_upload_success);
								CommonHelp.startTaskCompleteActivity(
										TakePictureActivity.this, mTaskBean);
							}
						} else {
							CustomToast.showToast(mContext,
									R.string.toast_photo_upload_failed);
						}
					}
				});
			}
		});

	}

	/** Create a file Uri for saving an image or video */
	private static Uri getOutputMediaFileUri(int type) {
		// Returns null when the folder cannot be made or the type is not an image;
		// onActivityResult then finds fileUri null and shows a failure toast.
		File file = getOutputMediaFile(type);
		return file == null ? null : Uri.fromFile(file);
	}

	/** Create a File for saving an image or video */
	private static File getOutputMediaFile(int type) {

		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.
		File mediaStorageDir = null;
		File mediaFile = null;
		try {
			mediaStorageDir = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					"MyCameraApp");
			Log.d(LOG_TAG, "Successfully created mediaStorageDir: "
					+ mediaStorageDir);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "Error in Creating mediaStorageDir: "
					+ mediaStorageDir);
		}
		// A missing folder is created here; if creating it fails, null is returned.
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d(LOG_TAG,
						"failed to create directory, check if you have the WRITE_EXTERNAL_STORAGE permission");
				return null;
			}
		}

		// Create a media file name

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		// Only MEDIA_TYPE_IMAGE is handled, giving IMG_ plus a yyyyMMdd_HHmmss stamp and .jpg
		// inside MyCameraApp under the public pictures directory.
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		} else {
			return null;
		}
		return mediaFile;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(LOG_TAG, "onActivityResult: requestCode: " + requestCode
				+ ", resultCode: " + resultCode + ", data: " + data);

		// Because EXTRA_OUTPUT was set, the photo is read from fileUri and not from data. Any
		// result other than RESULT_OK leaves the slot unchanged.
		if (CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE == requestCode) {
			Log.d(LOG_TAG, "CAPTURE_IMAGE");

			if (Activity.RESULT_OK == resultCode) {
				Log.d(LOG_TAG, "RESULT_OK");
				Log.d(LOG_TAG,
						"data IS null, file saved on target position.");
				// Uses the same shrinking as initData, so fresh and reloaded photos end up at
				// similar sizes.
				BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
				factoryOptions.inJustDecodeBounds = false;
				factoryOptions.inSampleSize = 10;
				factoryOptions.inPurgeable = true;

				if (fileUri != null) {
					Bitmap bitmap = BitmapFactory.decodeFile(
							fileUri.getPath(), factoryOptions);
					bitmap = compressBmpFromBmp(bitmap);
					setBitmap(bitmap, fileUri.getPath());
				} else {
					CustomToast.showToast(this,
							R.string.toast_take_photos_failed);
				}
			}
		}
	}

	private void recyleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * Per-slot upload results, set by the send worker and kept across sends until setBitmap resets
	 * one.
	 */
	boolean success1, success2, success3, success4;

	/**
	 * Acts only when a slot is pending and decoding succeeded. The new photo replaces the slot's
	 * bitmap, clears its upload flag so the next send includes it, and stores its file path so
	 * initData can restore it later.
	 */
	private void setBitmap(Bitmap bitmap, String str) {
		if (clickView != null && bitmap != null) {
			clickView.setImageBitmap(bitmap);
			if (clickView == leftTopImg) {
				// The old bitmap is recycled only after the view has been given the new one at
				// above, so the view never draws a recycled bitmap.
				recyleBitmap(bitmap1);
				bitmap1 = bitmap;
				success1 = false;
				SPUtils.put(TakePictureActivity.this, orderId
						+ "key_picture_one", str);
			} else if (clickView == rightTopImg) {
				recyleBitmap(bitmap2);
				bitmap2 = bitmap;
				success2 = false;
				SPUtils.put(TakePictureActivity.this, orderId
						+ "key_picture_two", str);
			} else if (clickView == leftBottomImg) {
				recyleBitmap(bitmap3);
				bitmap3 = bitmap;
				success3 = false;
				SPUtils.put(TakePictureActivity.this, orderId
						+ "key_picture_three", str);
			} else if (clickView == rightBottomImg) {
				recyleBitmap(bitmap4);
				bitmap4 = bitmap;
				success4 = false;
				SPUtils.put(TakePictureActivity.this, orderId
						+ "key_picture_for", str);
			}
			updateTopInfoLayout();
		}
	}

	/**
	 * Each tap points the camera at a new timestamped file and replaces fileUri, which
	 * onActivityResult reads.
	 */
	private void takePick() {
		Log.d(LOG_TAG, "Take Picture Button Click");
		// create Intent to take a picture and return control to the
		// calling application
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// create a file to save the image
		fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		// set the image file name
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		// start the image capture Intent
		startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate, so a camera result delivered after recreation still lands in the
		// right slot; clickView is saved by its view id.
		outState.putParcelable("fileUri", fileUri);
		if (clickView != null) {
			outState.putInt("clickView", clickView.getId());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed here so its window is not left attached to the finishing activity.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// Releases the four slot bitmaps, unless a send still uses them. recyleBitmap skips nulls
		// and bitmaps already recycled.
		if (!isSending) {
			recyleBitmap(bitmap1);
			recyleBitmap(bitmap2);
			recyleBitmap(bitmap3);
			recyleBitmap(bitmap4);
		}
	}
}
