/*
 * Buffers incoming events in a concurrent queue and hands them to EventPackageQueue as EventQueue
 * packages. A hand-off happens when ten are buffered, when a reserved event arrives, on a timer
 * tick, or when a caller flushes. Flushing also asks the package queue to send every pending
 * package, while packageAndFlush persists them instead. The buffer field is replaced with a fresh
 * queue after each hand-off. Timer ticks only begin once uploadIfReady calls
 * UploadScheduler.start().
 */
package io.selvedex.sdk.connection;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.device.ReservedEvents;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.event.EventQueue;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Collects events in batches of 10 and hands full batches to the package queue. Timer ticks from
 * UploadScheduler flush whatever is buffered.
 */
public class EventBuffer implements IObserver<Void> {
    public Queue<EventModel> eventBuffer;
    public EventPackageQueue packageQueue;
    public ReservedEvents reservedEvents;

    public EventBuffer(EventPackageQueue packageQueue, ReservedEvents reservedEvents) {
        this.packageQueue = packageQueue;
        this.reservedEvents = reservedEvents;
        this.eventBuffer = new ConcurrentLinkedQueue<>();
        // Registers with the shared UploadScheduler so each timer tick calls update(), which flushes
        // quietly.
        UploadScheduler.getInstance().addObserver(this);
    }

    /**
     * When the buffer holds ten or more events, it is packaged whole and swapped for an empty
     * queue; with fewer it is left alone.
     */
    public final void packageIfFull() {
        if (eventBuffer == null) {
            return;
        }

        synchronized (eventBuffer) {
            if (eventBuffer.size() >= 10) {
                packageQueue.addPackage(new EventQueue(eventBuffer));
                eventBuffer = new ConcurrentLinkedQueue<>();
            }
        }
    }

    /**
     * A null buffer gets one error. Otherwise buffered events are packaged first and then every
     * pending package is sent, so the completion may run once per package sent.
     */
    public final synchronized void flush(Completion<Result<Empty>> completion) {
        if (eventBuffer == null) {
            completion.handle(Error.of("eventBuffer is null"));
            return;
        }

        synchronized (eventBuffer) {
            if (eventBuffer.size() > 0) {
                packageQueue.addPackage(new EventQueue(eventBuffer));
                packageQueue.sendAll(completion);
                eventBuffer = new ConcurrentLinkedQueue<>();
            } else {
                packageQueue.sendAll(completion);
            }
        }
    }

    /**
     * A buffer already at 10 is packaged before the new event goes in. An event named in
     * reservedEvents.names triggers an immediate flush.
     */
    public synchronized void addEvent(EventModel event) {
        if (eventBuffer == null) {
            eventBuffer = new ConcurrentLinkedQueue<>();
        } else {
            packageIfFull();
        }
        eventBuffer.add(event);

        // Example: with nine buffered, a tenth ordinary event is packaged by the check below. A
        // reserved event instead packages whatever is buffered and sends all pending packages.
        if (reservedEvents.names.contains(event.eventName)) {
            flush(result -> {
                //ignore completion
            });
        } else {
            packageIfFull();
        }
    }

    public void uploadIfReady() {
        UploadTask task = new UploadTask(packageQueue);
        UploadScheduler scheduler = UploadScheduler.UploadSchedulerHolder.instance;
        Queue<EventQueue> packages = packageQueue.packages;
        AbxLog.d("EventQueue size : " + packages.size(), true);

        scheduler.start();
        // batchSize defaults to 30, so by default at least 3 packages must be waiting before the
        // task sends them on this thread. start() does nothing while a timer already runs.
        if (packages.peek() != null && packages.size() >= scheduler.batchSize / 10) {
            AbxLog.d("Trying to upload " + scheduler.batchSize + " events.", true);
            task.run();
        }
    }

    public void sendEvents(Completion<Result<Empty>> completion) {
        flush(completion);
    }

    public synchronized void packageAndFlush() {
        if (eventBuffer == null) {
            eventBuffer = new ConcurrentLinkedQueue<>();
        }

        // Unlike flush, this writes pending packages to storage without sending them, and they
        // stay in the queue.
        if (eventBuffer.size() > 0) {
            packageQueue.addPackage(new EventQueue(eventBuffer));
            packageQueue.saveUnsentPackages();
            eventBuffer = new ConcurrentLinkedQueue<>();
        } else {
            packageQueue.saveUnsentPackages();
        }
    }

    public void flushQuietly() {
        flush(result -> {
            // ignore completion
        });
    }

    @Override
    public void update(Void unused) {
        flushQuietly();
    }
}
