/*
 * One-off background job that MainActivity enqueues through WorkManager in onCreate; doWork only
 * writes a debug log and returns success, so WorkManager marks it done without retrying.
 */
package com.belrivio.bibles;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class MyWorker extends Worker {
    @Override
    public ListenableWorker.Result doWork() {
        Log.d("MyWorker", "Performing long running task in scheduled job");
        return ListenableWorker.Result.success();
    }
    public MyWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }
}
