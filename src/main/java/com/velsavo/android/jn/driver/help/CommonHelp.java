/*
 * Static helpers that start the driver app's screens with intents and read this package's version
 * name and code. The task screens receive the current TaskBean under the shared "taskbean" extra
 * key, so receiving activities must read that same key. versionDetect compares the update info
 * from DriverJsonTools with getVersionCode and passes a newer one to UpdateManager. isValidContext
 * checks whether an Activity is still usable before work is done with it.
 */
package com.velsavo.android.jn.driver.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.velsavo.android.jn.driver.DriverMainActivity;
import com.velsavo.android.jn.driver.activity.DriverConcelTaskActivity;
import com.velsavo.android.jn.driver.activity.DriverLoginActivity;
import com.velsavo.android.jn.driver.activity.NaviEmulatorActivity;
import com.velsavo.android.jn.driver.activity.TakePictureActivity;
import com.velsavo.android.jn.driver.activity.TaskCompleteActivity;
import com.velsavo.android.jn.driver.model.TaskBean;
import com.velsavo.android.jn.driver.model.VersionUpdateInfo;
import com.velsavo.android.jn.driver.tools.DriverJsonTools;
import com.velsavo.android.jn.driver.update.UpdateManager;
import com.velsavo.android.jn.driver.util.ThreadUtil;

public class CommonHelp {
    public static void startMainActivity(Context context) {
        Intent intent = new Intent(context, DriverMainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, such as a service or
        // application context, which would otherwise fail.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startLauncher(Context context) {
        // Sends the user to the home screen by targeting whichever app handles the HOME category,
        // rather than a class in this app.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startCancelTaskActivity(Context context, TaskBean taskBean) {
        Intent intent = new Intent(context, DriverConcelTaskActivity.class);
        // putExtra with an object requires TaskBean to be Serializable or Parcelable.
        intent.putExtra("taskbean", taskBean);
        // CLEAR_TOP finishes any activities above an existing cancel screen in the task and reuses
        // that screen's position instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void startNaviActivity(Context context, TaskBean mTaskBean) {
        Intent standIntent = new Intent(context, NaviEmulatorActivity.class);
        standIntent.putExtra("taskbean", mTaskBean);
        // REORDER_TO_FRONT brings an existing navigation screen forward instead of creating
        // another one, so it keeps its state.
        standIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(standIntent);
    }

    public static void startTaskCompleteActivity(Context context, TaskBean mTaskBean) {
        Intent standIntent = new Intent(context, TaskCompleteActivity.class);
        standIntent.putExtra("taskbean", mTaskBean);
        standIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(standIntent);
    }

    public static void startTakePictureActivity(Context context, TaskBean mTaskBean) {
        Intent standIntent = new Intent(context, TakePictureActivity.class);
        standIntent.putExtra("taskbean", mTaskBean);
        standIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(standIntent);
    }

    public static void startLoginActivity(Context context) {
        Intent standIntent = new Intent(context, DriverLoginActivity.class);
        // With CLEAR_TOP, an existing login screen in the task has every activity above it
        // finished.
        standIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(standIntent);
    }

    // After a delay, fetches update info on a worker thread and shows the update dialog on the handler's thread if newer
    public static void versionDetect(final Context context, final Handler mHandler) {
        // The 10000 ms delay runs the check 10 seconds after the call, on the handler's thread.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ThreadUtil.executeMore(new Runnable() {
                    @Override
                    public void run() {
                        // This call runs on the worker thread, away from the handler's thread.
                        final VersionUpdateInfo vInfo = DriverJsonTools.getVersionUpdateInfo();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // getVersionCode returns 0 on failure, so in that case any remote
                                // version code above 0 shows the dialog.
                                if (vInfo != null && vInfo.getVersioncode() > getVersionCode(context)) {
                                    UpdateManager manager = new UpdateManager(context);
                                    manager.showUpdate(vInfo);
                                }
                            }
                        });
                    }
                });
            }
        }, 10000);
    }

    public static String getVersion(Context context) {
        String versionName = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // Returns "" if the package lookup throws.
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // Stays 0 if the lookup throws.
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static boolean isValidContext(Context context) {
        // The argument must be an Activity or null; any other Context type makes this cast throw
        // ClassCastException.
        final Activity activity = (Activity)context;
        if(activity == null) {
            return false;
        }
        // An activity counts as valid only while it is neither destroyed nor finishing.
        return !activity.isDestroyed() && !activity.isFinishing();
    }
}
