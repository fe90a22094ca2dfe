package com.galrilor.airindex.scheduler;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import work.WorkDispatcher;

public class FennoBexFilterWorker extends Worker {
    public FennoBexFilterWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Work is handed over under the key "FennoBexFilterWorker"; the returned result does not
        // depend on the dispatch.
        WorkDispatcher.getInstance().dispatch("FennoBexFilterWorker");
        return ListenableWorker.Result.success();
    }
}
