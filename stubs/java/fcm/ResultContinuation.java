// Stand-in for Firebase Messaging's continuation after the bind fallback (firebase-messaging, not
// served): a service that was reached gives the result code RESULT_OK; a failed bind fails on.
package fcm;

import android.app.Activity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public final class ResultContinuation implements Continuation<Void, Integer> {
    public static final ResultContinuation INSTANCE = new ResultContinuation();

    @Override
    public Integer then(Task<Void> task) {
        task.getResult();
        return Activity.RESULT_OK;
    }
}
