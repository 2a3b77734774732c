/*
 * Keeps one process-wide list of AsyncTasks so that clear can cancel every task still alive at
 * once. Tasks are held through weak references, add and remove register and drop them, and all
 * list access is guarded by a single lock object.
 */
package com.mirino.filemanager.utils;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AsyncManager {
    private static AsyncManager mInstance;

    private AsyncManager() {

    }

    public static AsyncManager getInstance() {
        if (null == mInstance) {
            mInstance = new AsyncManager();
        }
        return mInstance;
    }

    private final Object mLock = new Object();
    /**
     * Weak references keep finished tasks collectable; an entry whose task was collected stays in
     * the list until clear runs.
     */
    private final List<WeakReference<AsyncTask>> mAsyncTaskList = new ArrayList<>();

    public void clear() {
        synchronized (mLock) {
            for (int i = 0; i < mAsyncTaskList.size(); i++) {
                AsyncTask task = mAsyncTaskList.get(i).get();
                if (null != task) {
                    // cancel(true) also interrupts the thread if the task is running.
                    task.cancel(true);
                }
            }
            // The list is emptied even for tasks that had already been collected.
            mAsyncTaskList.clear();
        }
    }

    public void add(AsyncTask task) {
        synchronized (mLock) {
            mAsyncTaskList.add(new WeakReference<>(task));
        }
    }

    public void remove(AsyncTask task) {
        if (null == task) {
            return;
        }
        synchronized (mLock) {
            for (int i = 0; i < mAsyncTaskList.size(); i++) {
                // Matching is by identity, and only the first matching entry is removed; the break
                // also avoids skipping an element after the index shift.
                if (mAsyncTaskList.get(i).get() == task) {
                    mAsyncTaskList.get(i).clear();
                    mAsyncTaskList.remove(i);
                    break;
                }
            }
        }
    }
}
