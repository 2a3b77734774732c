package com.mirino.filemanager.async;

import android.os.AsyncTask;

import java.util.TimerTask;

/**
 * Cancels the given task when the timer fires, so a task that takes too long is given up. The
 * task checks isCancelled() itself, and a finished task is not affected.
 */
public class TaskKiller extends TimerTask {

    private final AsyncTask<?, ?, ?> mTask;

    public TaskKiller(AsyncTask<?, ?, ?> task) {
        mTask = task;
    }

    @Override
    public void run() {
        mTask.cancel(true);
    }
}
