package com.dalvivo.actibook.service.asynctask.mgr;

import android.util.Log;

import com.dalvivo.actibook.service.interfaces.HttpDownloader;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Taskを入れてThreadに流すためのクラス
 *
 */
public class HttpDownloadManager {
    /**
     * タスクのキュー
     */
    private Queue<HttpDownloader> tasks = new ConcurrentLinkedQueue<HttpDownloader>();



    /**
     * isAvailable allows active < max, and the count rises only once a task's background work
     * begins. It rises on a background thread and falls on the UI thread, so both hold the lock.
     */
    private int mMaxTaskNumber = 1;
    private int mActiveTaskNumber = 0;


    ExecutorService mService;
    /**
     * キューにタスクが1つでも実行されているかどうかを保持する
     */
    private boolean isRunning = false;

    /**
     * スレッドのスリープ時間
     */
    private int mThreadSleepTime = 1000/10;




    public HttpDownloadManager() {
        // A single thread runs at most one DoTask loop at a time.
        mService = Executors.newFixedThreadPool(1);
        Log.d("ThreadPool", "[BitmapDownloadManager]:"+mService.toString());
    }

    public void setThreadSleepTime(int millisecond) {
        mThreadSleepTime = millisecond;
    }

    public void addTask(HttpDownloader task) {
        try {
            task.setDownloadManager(this);
            tasks.offer(task);
            Log.d("queue_NO", Integer.toString(tasks.size()));
        	
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
        // The loop clears isRunning under the same lock only once it has seen the queue empty.
        synchronized (this) {
            if (isRunning == false && !mService.isShutdown()) {
                isRunning = true;
                mService.submit(new DoTask());
            }
        }
    }
    
    public void deleteTasks(){
    	tasks.clear();
    }

    /**
     * このマネージャを破棄
     */
    public void destroy() {
        if (!mService.isShutdown()) {
            mService.shutdown();
        }
    }

    /**
     * 最大のタスク数を設定
     * @param maxTaskNumber
     */
    final public void setMaxTaskNumber(int maxTaskNumber) {
        mMaxTaskNumber = maxTaskNumber;
    }

    /**
     * Each call must be matched by one downloadCompleted, or isAvailable drifts.
     */
    public synchronized void downloadStarted() {
        mActiveTaskNumber++;
    }

    public synchronized void downloadCompleted() {
        mActiveTaskNumber--;
    }

    public synchronized Boolean isAvailable() {
        return mActiveTaskNumber < mMaxTaskNumber ? true : false;
    }


    /**
     * タスクを実際に実行するクラス
     */
    class DoTask implements Runnable {
        public void run() {
            // Checks every mThreadSleepTime ms (100 by default) and exits once the queue is empty.
            while (true) {
                synchronized (HttpDownloadManager.this) {
                    if (tasks.isEmpty()) {
                        isRunning = false;
                        return;
                    }
                }
                try {
                    if (isAvailable()) {
                        final HttpDownloader task = tasks.poll();
                        // Only starts the task; the loop does not wait for it to finish. The poll
                        // finds nothing when deleteTasks emptied the queue after the check above.
                        if (task != null) {
                            task.executeAction();
                        }
                    }
                    Thread.sleep(mThreadSleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
