/*
 * Gives AsyncTask subclasses one start call, executeConcurrently, which runs the task on
 * AsyncTask.THREAD_POOL_EXECUTOR from API 11 on and falls back to plain execute() on older
 * releases.
 */
package com.daltetix.utils;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Extend AsyncTask class to execute all tasks in parallel.
 */
public abstract class ConcurrentAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void executeConcurrently(Params... params) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
      } else {
        execute(params);
      }
    }
}
