/*
 * Multipurpose object whose two untyped fields are given different meanings by each constructor.
 * Each interface method casts the fields to the types set by one particular constructor. (Context,
 * Intent) serves then; (url, UrlCallback) serves onErrorResponse; (Document, field name) serves
 * apply; and (PendingRegistry, TaskCompletionSource) serves onComplete. Calling a method on an
 * instance built by a different constructor fails with ClassCastException. The IBinder constructor
 * instead picks a messenger type for the binder.
 */
package messaging;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import mediation.MediationListener;

import com.google.ads.mediation.customevent.CustomEventAdapter;

import values.Value;
import values.DocumentMapper;

import report.ReportSink;

import binder.CompatMessenger;

import fcm.ResultContinuation;

import com.google.android.gms.common.util.PlatformVersion;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import pending.PendingRegistry;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import adsutil.UrlCallback;
import adsutil.AdsLog;

public final class MessengerRequest implements AsyncOperation, Response.ErrorListener, store.CustomEventListener, OnCompleteListener, DocumentMapper, Continuation
{
  // The meaning of both fields depends on which constructor was used.
  public Object primary;
  public Object secondary;

  public MessengerRequest(Context context, Intent intent)
  {
    this.primary = context;
    this.secondary = intent;
  }

  /**
   * Only one field is set here: primary gets a platform Messenger, or secondary gets a
   * CompatMessenger, chosen by the binder's interface descriptor. Any other descriptor is logged
   * and rejected with RemoteException.
   */
  public MessengerRequest(IBinder binder)
    throws RemoteException
  {
    String descriptor = binder.getInterfaceDescriptor();
    if ("android.os.IMessenger".equals(descriptor))
    {
      this.primary = new Messenger(binder);
      return;
    }
    if ("com.google.android.gms.iid.IMessengerCompat".equals(descriptor))
    {
      this.secondary = new CompatMessenger(binder);
      return;
    }
    Log.w("MessengerIpcClient", "Invalid interface descriptor: " + descriptor);
    throw new RemoteException();
  }

  public MessengerRequest(CustomEventAdapter adapter, legacy.LegacyListener listener)
  {
    this.primary = adapter;
    this.secondary = listener;
  }

  public MessengerRequest(com.google.android.gms.ads.mediation.customevent.CustomEventAdapter adapter, MediationListener listener)
  {
    this.primary = adapter;
    this.secondary = listener;
  }

  /**
   * The fields are assigned in reverse of the parameter order: primary holds the string and
   * secondary holds the sink.
   */
  public MessengerRequest(ReportSink sink, String string)
  {
    this.secondary = sink;
    this.primary = string;
  }

  public MessengerRequest(String url, UrlCallback callback)
  {
    this.primary = url;
    this.secondary = callback;
  }

  /**
   * Reversed as well: primary holds the TaskCompletionSource, which onComplete uses as the key to
   * remove from the registry's sources.
   */
  public MessengerRequest(PendingRegistry registry, TaskCompletionSource source)
  {
    this.secondary = registry;
    this.primary = source;
  }

  public MessengerRequest(doc.Document document, String fieldName)
  {
    this.primary = document;
    this.secondary = fieldName;
  }

  @Override
  public void onErrorResponse(VolleyError error)
  {
    // Logs the failure, then delivers null to the stored UrlCallback so it still gets an answer on
    // error.
    String url = (String)this.primary;
    String message = error.toString();
    // 21 is the length of "Failed to load URL: " (20) plus the newline (1). A 10-character url and
    // a 30-character message therefore presize the builder to 61. String.valueOf turns a null into
    // "null".
    int capacity = 21 + String.valueOf(url).length() + String.valueOf(message).length();
    AdsLog.log(new StringBuilder(capacity).append("Failed to load URL: ").append(url).append("\n").append(message).toString());
    ((UrlCallback)this.secondary).deliver(null);
  }

  @Override
  public doc.Document apply(Value value)
  {
    // The value goes into the result of copy() under the stored field name, and that result is
    // returned; primary itself is not written to.
    doc.Document copy = ((doc.Document)this.primary).copy();
    copy.put((String)this.secondary, value);
    return copy;
  }

  @Override
  public Object then(Task task)
  {
    Context context = (Context)this.primary;
    Intent intent = (Intent)this.secondary;
    // The fallback runs only on Android O and later, when the task's Integer result is 402. It
    // then binds to the messaging service with the stored context and intent, and its continuation
    // runs inline via Runnable::run. Every other result passes the original task through.
    if ((PlatformVersion.isAtLeastO()) && (((Integer)task.getResult()).intValue() == 402))
      task = com.google.firebase.messaging.FcmBroadcastProcessor.bindToMessagingService(context, intent).continueWith(Runnable::run, ResultContinuation.INSTANCE);
    return task;
  }

  /**
   * Removes the stored source from the registry's sources once the task completes, whether it
   * succeeded or failed.
   */
  @Override
  public void onComplete(Task task)
  {
    ((PendingRegistry)this.secondary).sources.remove(this.primary);
  }
}
