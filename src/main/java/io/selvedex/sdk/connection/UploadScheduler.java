/*
 * The shared instance is created the first time getInstance is called, and creating it registers
 * it with ServiceRegistry. start creates a Timer only when none exists, and the first tick comes
 * one full interval after that. stop cancels the timer and clears the field, so a later start
 * creates a new timer.
 */
package io.selvedex.sdk.connection;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide upload timer that notifies every observer each uploadIntervalMs. It is registered
 * with ServiceRegistry so stop() can cancel it.
 */
public class UploadScheduler implements Stoppable {
    public ArrayList<IObserver<Void>> observers;
    /**
     * batchSize 30 sets the threshold in EventBuffer.uploadIfReady at 30 / 10 = 3 packages. The
     * interval of 60000 ms is logged as 60 seconds.
     */
    public int batchSize, uploadIntervalMs;
    public Timer timer;

    public static class UploadSchedulerHolder {
        public static final UploadScheduler instance = new UploadScheduler();
    }

    public UploadScheduler() {
        this.batchSize = 30;
        this.uploadIntervalMs = 60000;
        this.observers = new ArrayList<>();

        ServiceRegistry.getInstance().register(this);
    }

    public static UploadScheduler getInstance() {
        return UploadSchedulerHolder.instance;
    }

    @Override
    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void addObserver(IObserver<Void> observer) {
        this.observers.add(observer);
    }

    public final synchronized void start() {
        if (this.timer == null) {
            this.timer = new Timer();

            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    AbxLog.d("Trying to upload events every " + uploadIntervalMs / 1000 + " seconds.", true);
                    // Runs on the Timer's thread, so each observer's update, such as the flush in
                    // EventBuffer, runs there too.
                    for (IObserver<Void> observer : observers) {
                        observer.update(null);
                    }
                }
            }, uploadIntervalMs, uploadIntervalMs);
        }
    }
}
