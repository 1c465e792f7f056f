/*
 * Abstract base for a background worker that calls doWork about every five seconds until it is
 * stopped. start creates a thread only when none is running. stop sets mStopped, interrupts the
 * thread and clears mThread, so the loop exits and a later start can create a fresh thread. The
 * context, object and handler given to the constructor are passed unchanged to each doWork call.
 */
package com.velsavo.android.jn.driver.common;

import android.content.Context;
import android.os.Handler;
import android.os.Process;

/**
 * 包装一个可控制的线程抽象类
 */
public abstract class CancelableThread implements Runnable {
    private Context mContext;
    private Object mObject;
    private Handler mHandler;
    /**
     * Volatile so the loop sees start and stop changes made from other threads without locking.
     */
    private volatile Thread mThread;
    private volatile boolean mStopped;

    public CancelableThread(Context context, Handler handler) {
        this(context, null, handler);
    }

    public CancelableThread(Context context, Object object) {
        this(context, object, null);
    }

    public CancelableThread(Context context, Object object, Handler handler) {
        this.mObject = object;
        this.mContext = context;
        this.mHandler = handler;
    }

    public void start() {
        if (mThread == null) {
            mStopped = false;
            mThread = new Thread(this, "CancelableThread");
            mThread.start();
        }
    }

    public void stop() {
        if (mThread != null) {
            mStopped = true;
            mThread.interrupt();
            mThread = null;
        }
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Interrupts are swallowed here, so only mStopped, or a newer thread in mThread after a
        // quick restart, ends the loop; a bare interrupt just starts the next doWork early.
        while (!mStopped && mThread == Thread.currentThread()) {
            try {
                doWork(mContext, mObject, mHandler);

                // 每隔5秒中执行一次doWork
                Thread.sleep(5 * 1000L);
            } catch (InterruptedException e) {
            }
        }
    }

    protected abstract void doWork(Context context, Object object, Handler handler);
}
