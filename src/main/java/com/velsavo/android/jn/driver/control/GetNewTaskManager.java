/*
 * Lazily created singleton that polls for new tasks on a background thread and caches them. start
 * stores the listener and launches the inner poller. Every ten minutes the poller fetches tasks
 * from DataTest, adds them to both caches through addAllTask and passes each non-empty batch to
 * the listener. The linked list keeps only the newest TASK_MAX_SIZE tasks and is what
 * getNewTaskList returns; the array list takes every batch untrimmed.
 */
package com.velsavo.android.jn.driver.control;

import android.os.Process;

import com.velsavo.android.jn.driver.model.TaskBean;
import com.velsavo.android.jn.driver.test.DataTest;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * 获取新任务单例类
 */
public class GetNewTaskManager {
    private static GetNewTaskManager instance;
    // 请求新任务的时间间隔
    private final int INTERVAL_TIME = 10 * 60 * 1000;
    private final int TASK_MAX_SIZE = 5;
    private CancelableThread mThead;
    private List<TaskBean> mNewTaskList;
    private List<TaskBean> mNewTaskLinkList;
    private GetNewTaskCallbackListener mGetNewTaskCallback;

    public static synchronized GetNewTaskManager getInstance() {
        if (instance == null) {
            instance = new GetNewTaskManager();
        }
        return instance;
    }

    private GetNewTaskManager() {
        mNewTaskList = new ArrayList<TaskBean>();
        mNewTaskLinkList = new LinkedList<TaskBean>();
        mGetNewTaskCallback = null;
        // This is the inner poller, not the common CancelableThread; it can be started again after
        // stop because stop clears its thread field.
        mThead = new CancelableThread();
    }

    public void setGetNewTaskCallback(GetNewTaskCallbackListener mListener) {
        mGetNewTaskCallback = mListener;
    }

    /**
     * Returns the capped linked list itself, not a copy, so later polls change what the caller
     * holds.
     */
    public synchronized List<TaskBean> getNewTaskList() {
        return mNewTaskLinkList;
    }

    public void start(GetNewTaskCallbackListener mListener) {
        mGetNewTaskCallback = mListener;
        mThead.start();
    }

    public void stop() {
        mThead.stop();
    }
    public boolean getIsStopped(){
    	return mThead.getIsStopped();
    }

    /**
     * 
     * 可控制线程
     */
    class CancelableThread implements Runnable {
        /**
         * Volatile so getIsStopped and the loop see changes that start and stop make from other
         * threads.
         */
        private volatile boolean mStopped;
        private volatile Thread mThread;

        /**
         * 开始线程
         * 
         */
        public void start() {
            if (mThread == null) {
                mStopped = false;
                mThread = new Thread(this, "CancelableThread");
                mThread.start();
            }
        }

        /**
         * 结束线程
         * 
         */
        public void stop() {
            if (mThread != null) {
                mStopped = true;
                mThread.interrupt();
                mThread = null;
            }
        }
        public boolean getIsStopped(){
        	return mStopped;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (!mStopped && mThread == Thread.currentThread()) {
                try {
                    List<TaskBean> mTask = DataTest.getNewTaskBeans();
                    if (mTask != null && mTask.size() > 0) {
                        addAllTask(mTask);
                        // The listener is called on this background thread, so a listener that
                        // updates views must hand that work to the main thread.
                        if (mGetNewTaskCallback != null) {
                            mGetNewTaskCallback.onTaskChange(mTask);
                        }
                    }
                    // stop() interrupts this sleep and the loop ends on mStopped, or on mThread
                    // when start() has already made a new thread. Any other exception skips the
                    // sleep, so the next poll starts at once.
                    Thread.sleep(INTERVAL_TIME);
                } catch (InterruptedException e) {
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 将新任务添加到任务缓存链表里及任务缓存list中
     * 此方法为同步方法,防止两线程同时添加
     * @param mTask
     */
    private synchronized void addAllTask(List<TaskBean> mTask) {
    	
    	// Worked example: with 4 tasks cached and a batch of 3 arriving, the size reaches 7, so
    	// index 0 is removed twice, dropping the two oldest to get back to 5.
    	mNewTaskLinkList.addAll(mTask);
    	//进行固定任务容量上限的判断
        while (mNewTaskLinkList.size() > TASK_MAX_SIZE) {
        	//移除先进链表的元素，防止溢出
			mNewTaskLinkList.remove(0);
		}
        //任务缓存list中进行添加
		mNewTaskList.addAll(mTask);
	}

	public interface GetNewTaskCallbackListener {
        public void onTaskChange(List<TaskBean> mTask);
    }
}
