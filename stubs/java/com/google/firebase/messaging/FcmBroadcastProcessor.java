// Stand-in for Firebase Messaging's broadcast-to-service step (firebase-messaging, not served):
// when the messaging service may not be started from the background, bindToMessagingService()
// binds to the service the intent names instead; the task completes once it is reached and fails
// when it cannot be bound.
package com.google.firebase.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FcmBroadcastProcessor {
    public static Task<Void> bindToMessagingService(Context context, Intent intent) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                context.unbindService(this);
                source.trySetResult(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            source.trySetException(new IllegalStateException("Cannot bind to " + intent));
        }
        return source.getTask();
    }
}
