/*
 * Hands doInBackground to one shared worker thread, so tasks from every screen queue behind each
 * other, and posts each result back to the main looper for onPostExecute.
 */
package com.wellaren.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground off the main thread, one task at a time in the order started, with
 * onPreExecute and onPostExecute on the main thread. Nothing cancels a task yet, so onCancelled
 * is never called.
 */
public abstract class BackgroundTask {

    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * The executor is static and single-threaded, so one slow request delays all later tasks.
     */
    private static final Executor SERIAL = Executors.newSingleThreadExecutor();

    public volatile TaskStatus status = TaskStatus.PENDING;

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected abstract void onCancelled();

    public final void execute() {
        this.status = TaskStatus.RUNNING;
        // onPreExecute runs on the thread that calls execute, so callers start tasks from the main
        // thread.
        onPreExecute();
        final Handler main = new Handler(Looper.getMainLooper());
        SERIAL.execute(new Runnable() {
            @Override
            public void run() {
                final Object result = doInBackground();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                        // FINISHED is set only after onPostExecute returns. If doInBackground
                        // throws, nothing is posted and status stays RUNNING.
                        status = TaskStatus.FINISHED;
                    }
                });
            }
        });
    }
}
