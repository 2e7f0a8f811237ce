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

  public MessengerRequest(Context paramContext, Intent paramIntent)
  {
    this.primary = paramContext;
    this.secondary = paramIntent;
  }

  /**
   * Accepts only the two Messenger descriptors below; the plain one sets primary, the compat one
   * sets secondary, so exactly one is non-null afterwards.
   */
  public MessengerRequest(IBinder paramIBinder)
    throws RemoteException
  {
    String str = paramIBinder.getInterfaceDescriptor();
    if ("android.os.IMessenger".equals(str))
    {
      this.primary = new Messenger(paramIBinder);
      return;
    }
    if ("com.google.android.gms.iid.IMessengerCompat".equals(str))
    {
      this.secondary = new CompatMessenger(paramIBinder);
      return;
    }
    Log.w("MessengerIpcClient", "Invalid interface descriptor: " + str);
    // Any other descriptor is logged and rejected rather than leaving both fields null.
    throw new RemoteException();
  }

  public MessengerRequest(CustomEventAdapter paramCustomEventAdapter, legacy.LegacyListener paramListener)
  {
    this.primary = paramCustomEventAdapter;
    this.secondary = paramListener;
  }

  public MessengerRequest(com.google.android.gms.ads.mediation.customevent.CustomEventAdapter paramCustomEventAdapter, MediationListener paramListener)
  {
    this.primary = paramCustomEventAdapter;
    this.secondary = paramListener;
  }

  /**
   * Field order is reversed here: primary holds the string and secondary the sink.
   */
  public MessengerRequest(ReportSink paramSink, String paramString)
  {
    this.secondary = paramSink;
    this.primary = paramString;
  }

  public MessengerRequest(String paramString, UrlCallback paramCallback)
  {
    this.primary = paramString;
    this.secondary = paramCallback;
  }

  /**
   * Reversed order: primary is the task source, secondary the registry that tracks it.
   */
  public MessengerRequest(PendingRegistry paramRegistry, TaskCompletionSource paramSource)
  {
    this.secondary = paramRegistry;
    this.primary = paramSource;
  }

  public MessengerRequest(doc.Document paramDocument, String paramString)
  {
    this.primary = paramDocument;
    this.secondary = paramString;
  }

  @Override
  public void onErrorResponse(VolleyError paramError)
  {
    String str1 = (String)this.primary;
    String str2 = paramError.toString();
    // Presized builder: 21 is the length of the fixed text "Failed to load URL: " plus the
    // newline, so 20 + 1 = 21.
    int i = 21 + String.valueOf(str1).length() + String.valueOf(str2).length();
    AdsLog.log(new StringBuilder(i).append("Failed to load URL: ").append(str1).append("\n").append(str2).toString());
    ((UrlCallback)this.secondary).deliver(null);
  }

  @Override
  public doc.Document apply(Value paramValue)
  {
    doc.Document localDocument = ((doc.Document)this.primary).copy();
    localDocument.put((String)this.secondary, paramValue);
    return localDocument;
  }

  @Override
  public Object then(Task paramTask)
  {
    Context localContext = (Context)this.primary;
    Intent localIntent = (Intent)this.secondary;
    Object lock = com.google.firebase.messaging.FcmBroadcastProcessor.lock;
    if ((PlatformVersion.isAtLeastO()) && (((Integer)paramTask.getResult()).intValue() == 402))
      paramTask = com.google.firebase.messaging.FcmBroadcastProcessor.bindToMessagingService(localContext, localIntent).continueWith(Runnable::run, ResultContinuation.INSTANCE);
    return paramTask;
  }

  @Override
  public void onComplete(Task paramTask)
  {
    ((PendingRegistry)this.secondary).sources.remove((TaskCompletionSource)this.primary);
  }
}
