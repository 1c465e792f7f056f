/*
 * Singleton thread that polls DataTest for rescue tasks once a minute and appends them to
 * mNewTaskList. It then pings the listener, which gets no task data and must call getNewTaskList.
 * onThreadPause and onThreadResume park and wake the loop through wait and notify on this object,
 * and closeThread sets isClose and interrupts the thread to end it. Because this is a Thread, its
 * single instance can be started only once.
 */
package com.velsavo.android.jn.driver.control;

import android.util.Log;

import com.velsavo.android.jn.driver.model.RescueInfo;
import com.velsavo.android.jn.driver.test.DataTest;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 获取新任务单例线程
 */
public class GetNewTaskThreadOld extends Thread {
    private static GetNewTaskThreadOld instance;
    // 请求新任务的时间间隔
    private final int INTERVAL_TIME = 60000;
    private boolean isPause = false; // 描述线程是否暂停,默认为false
    private boolean isClose = false; // 描述线程是否循环结束，默认为false
    private List<RescueInfo> mNewTaskList;
    private GetNewTaskCallbackListener1 mGetNewTaskCallback;

    public static synchronized GetNewTaskThreadOld getInstance() {
        if (instance == null) {
            instance = new GetNewTaskThreadOld();
        }
        return instance;
    }

    private GetNewTaskThreadOld() {
        mNewTaskList = new ArrayList<RescueInfo>();
        mGetNewTaskCallback = null;
    }

    public synchronized void onThreadPause() {
        isPause = true;
    }

    /**
     * Called only from run. The wait releases this object's monitor until onThreadResume or
     * closeThread calls notify; an interrupt during the wait is caught below, so the loop then
     * rechecks its flags.
     */
    private void onThreadWait() {
        try {
            synchronized (this) {
                // 暂停可能在进入之前已被恢复
                if (isPause) {
                    wait();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public synchronized void onThreadResume() {
        isPause = false;
        notify();
    }

    /**
     * A waiting loop cannot resume until this synchronized method returns, so it already sees
     * isClose set. The interrupt also cuts short a sleep, whose catch clears the interrupt flag,
     * which is why the loop relies on isClose.
     */
    public synchronized void closeThread() {
        try {
            notify();
            setClose(true);
            this.interrupt();//中断线程
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isClose() {
        return isClose;
    }

    public void setClose(boolean isClose) {
        this.isClose = isClose;
    }

    @Override
    public void run() {
        // Thread.run does nothing here, since this Thread was built without a Runnable target.
        super.run();
        while (!isClose && !this.isInterrupted()) {// 进行双重循环结束判断
            if (!isPause) {
                Log.e("TaskThread", "运行数据============");
                List<RescueInfo> mTask = DataTest.getNewTask();
                if (mTask != null && mTask.size() > 0) {
                    mNewTaskList.addAll(mTask);
                    
                    if (mGetNewTaskCallback != null) {
                        mGetNewTaskCallback.onTaskChange();
                        
                    }
                    
                }
                try {
                    Thread.sleep(INTERVAL_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                onThreadWait();
            }

        }

    }

    public void setGetNewTaskCallback(GetNewTaskCallbackListener1 mListener) {
        mGetNewTaskCallback = mListener;
    }

    public List<RescueInfo> getNewTaskList() {
        return mNewTaskList;
    }

    public interface GetNewTaskCallbackListener1 {
        public void onTaskChange();
    }
}
