/*
 * Process-wide facade for push notification settings and actions. Enable flags and the
 * registration ID are read and written through CoreWrapper. Reserving and cancelling local
 * notifications goes through PushScheduler. Touch events are forwarded to listeners the app
 * registers. The one shared instance is reached through getInstance, and initialize only sets the
 * initialized flag and logs.
 */
package com.igaworks.v2.core.push;

import abx.push.PushScheduler;

import android.content.Context;

import com.igaworks.v2.core.AdBrixRm;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.CoreWrapper;

public class PushController
{
	private PushController() {}

	public boolean initialized = false;

	/**
	 * The holder class is loaded only on the first getInstance call, so INSTANCE is created
	 * lazily, and JVM class initialization makes that creation happen exactly once.
	 */
	public static class SingletonHolder
	{
		private static final PushController INSTANCE = new PushController();

		private SingletonHolder() {}

		public static PushController getInstance()
		{
			return INSTANCE;
		}
	}
	public static PushController getInstance()
	{
		return SingletonHolder.getInstance();
	}

	/**
	 * Stays null until setLocalPushListener is called; onLocalPushTouched drops any touch that
	 * arrives before then.
	 */
	private AdBrixRm.onTouchLocalPushListener localPushListener;
    public AdBrixRm.onTouchRemotePushListener remotePushListener;
	
	public void initialize()
	{
		markInitialized();
	}
	private void markInitialized()
	{
		initialized = true;
		AbxLog.d("PushController : pushEnable & osPushEnable are initialized!", true);
	}

    public boolean isDuplicatedNotification(int eventId){
        return CoreWrapper.checkDuplicatedNotification(eventId);
    }
	
	public void dismissNotification(Context context, int eventId) {
		PushScheduler.cancelReservedPush(context, eventId);
	}
	
	public void setLocalPushListener(AdBrixRm.onTouchLocalPushListener listener)
	{
		this.localPushListener = listener;
	}

    public void setRemotePushListener(AdBrixRm.onTouchRemotePushListener listener)
    {
        this.remotePushListener = listener;
    }
	
	public void onLocalPushTouched(String eventId)
	{
		if( this.localPushListener != null )
			this.localPushListener.onTouchLocalPush(eventId);
	}

    public void onRemotePushTouched(String eventId)
    {
        if( this.remotePushListener != null )
            this.remotePushListener.onTouchRemotePush(eventId);
    }
	
	/**
	 * Writes through to CoreWrapper only when the stored flag differs, so passing the current
	 * value again does nothing.
	 */
	public void setPushEnable(boolean isEnable)
	{
		if (CoreWrapper.getPushEnable() == isEnable) {
            return;
        }
		CoreWrapper.updatePushEnable(isEnable);
	}

    public void setOsPushEnable(boolean isEnable)
    {
        if (CoreWrapper.getOsPushEnable() == isEnable) {
            return;
        }
        CoreWrapper.updateOsPushEnable(isEnable);
    }

    public boolean isOsPushEnable()
    {
        return CoreWrapper.getOsPushEnable();
    }

    /**
     * A stored null ID is always replaced, even by null; otherwise the write is skipped when the
     * new ID equals the stored one.
     */
    public void setRegistrationId(String registrationId) {
        String orig = CoreWrapper.getRegistrationID();
        if (orig != null) {
            if (orig.equals(registrationId)) return;
        }
        CoreWrapper.setRegistrationID(registrationId);
    }
	
	public boolean isPushEnable()
	{
		return CoreWrapper.getPushEnable();
	}

	public void showBigPicturePush(Context context,
			AdBrixRm.BigPicturePushProperties properties, boolean alwaysShown) {
		PushScheduler.reserveBigPicturePush(context, properties, alwaysShown);
	}

	public void showBigTextPush(Context context,
			AdBrixRm.BigTextPushProperties properties, boolean alwaysShown) {
		PushScheduler.reserveBigTextPush(context, properties, alwaysShown);
	}
}
