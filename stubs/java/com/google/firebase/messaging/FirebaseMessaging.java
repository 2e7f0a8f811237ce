package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for Firebase Cloud Messaging (the push service is not rebuilt): getToken hands back
 * this install's registration token through a play-services-tasks Task, made on a background
 * executor the first time and the same token after that.
 */
public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Executor executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "firebase-messaging");
        thread.setDaemon(true);
        return thread;
    });
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.call(executor, () -> {
            synchronized (this) {
                if (token == null) {
                    // Made locally, so unlike the real getToken this task never fails.
                    token = "standin:" + UUID.randomUUID().toString().replace("-", "");
                }
                return token;
            }
        });
    }
}
