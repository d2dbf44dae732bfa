package com.dalvivo.actibook.service.asynctask.mgr;

import android.content.Context;
import android.util.Log;

import com.dalvivo.actibook.activity.TextSearchActivity;
import com.dalvivo.actibook.service.asynctask.SearchTask;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Feeds queued SearchTasks to execution one at a time, gated by the static SearchTask.isAvailable.
 */
public class SearchTaskManager {
    /**
     * タスクのキュー
     */
    private Queue<SearchTask> tasks = new ConcurrentLinkedQueue<SearchTask>();
    ExecutorService mService;
    /**
     * キューにタスクが1つでも実行されているかどうかを保持する
     */
    private boolean isRunning = false;
    /**
     * キューの最後に実行したタスク
     */
    private SearchTask mLastTask = null;
    
    TextSearchActivity mTextSearch;
    
    public SearchTaskManager(TextSearchActivity textsearch){
        mService = Executors.newFixedThreadPool(1);
        mTextSearch = textsearch;
    }
    
    /**
     * Taskを削除します。
     */
    public void deleteTasks() {
        // Clears only queued tasks. Tasks already started keep running.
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
     * TASKを追加
     * @param task
     */
    public void addTask(SearchTask task) {
        try {
            tasks.offer(task);
            Log.d("queue_NO", Integer.toString(tasks.size()));
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
        // Starts a drain loop only when none is marked running. The loop clears isRunning under
        // the same lock only once it has seen the queue empty.
        synchronized (this) {
            if (isRunning == false && !mService.isShutdown()) {
                isRunning = true;
                mService.submit(new DoTask());
            }
        }
    }
    
    /**
     * キューに保持しているタスクの数を返します。
     * @return タスクの数
     */
    public int size(){
        return tasks.size();
    }
    
    public SearchTask getmLastTask() {
        return mLastTask;
    }
    
    /**
     * タスクを実際に実行するクラス
     */
    class DoTask implements Runnable {

        @Override
        public void run() {
            // Checks every 100 ms; an empty queue ends the loop.
            while (true) {
                synchronized (SearchTaskManager.this) {
                    if (tasks.isEmpty()) {
                        isRunning = false;
                        return;
                    }
                }
                try {
                    if (SearchTask.isAvailable()) {
                        final SearchTask task = tasks.poll();
                        // Starts the task without waiting for it to finish. The poll finds nothing
                        // when deleteTasks emptied the queue after the check above.
                        if (task != null) {
                            task.execute(new Context[0]);
                        }
                        // Set only when the queue is empty right after this poll, so it marks the
                        // last task of a drained batch.
                        if(tasks.peek() == null){
                            mLastTask = task;
                        }
                    }
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
