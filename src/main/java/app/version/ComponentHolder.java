/*
 * Wraps a single target object whose type is set by the constructor used, and puts several
 * unrelated roles on it: a version set, a view overlay, a native ad view, an ad holder, a
 * scheduled future and a database table read into a map. Each method casts target to the type one
 * constructor stores, so calling it on a holder built with another constructor throws
 * ClassCastException. The no-argument constructor's HashSet backs getVersions.
 */
package app.version;

import android.database.Cursor;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.internal.ads.AdWebView;
import com.google.firebase.messaging.FirebaseMessaging;

import app.device.DeviceLog;

import app.content.ReadableSource;
import app.content.TableQuery;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

import app.tasks.CancelRequest;
import app.tasks.CancelableListener;

import app.media.MediaContent;

import app.ads.NativeAdDelegate;
import app.ads.NativeAdListener;
import app.ads.NativeMediaContent;

import app.overlay.AdHolder;

import app.host.ProviderHost;

import androidx.collection.ArrayMap;

public class ComponentHolder implements NativeAdListener, ReadableSource, ProviderHost.StateListener, CancelableListener {
    /**
     * Shared holder created lazily by LibraryVersionRegistrar; volatile so a thread that sees it
     * non-null also sees it fully built.
     */
    public static volatile ComponentHolder instance;
    public Object target;

    public ComponentHolder(FirebaseMessaging firebaseMessaging) {
        this.target = firebaseMessaging;
    }

    public ComponentHolder(ScheduledFuture scheduledFuture) {
        this.target = scheduledFuture;
    }

    public ComponentHolder(ViewGroup viewGroup) {
        // Stores the group's overlay, not the group, for removeFromOverlay.
        this.target = viewGroup.getOverlay();
    }

    public ComponentHolder(AdHolder adHolder) {
        this.target = adHolder;
    }

    public ComponentHolder(NativeAdView nativeAdView) {
        this.target = nativeAdView;
    }

    public ComponentHolder(TableQuery tableQuery) {
        this.target = tableQuery;
    }

    public ComponentHolder() {
        this.target = new HashSet();
    }

    public Set<VersionInfo> getVersions() {
        Set<VersionInfo> unmodifiableSet;
        Set set = (Set) this.target;
        // Locks on the set itself; the result is a read-only view backed by that set, not a copy,
        // so later additions show through.
        synchronized (set) {
            unmodifiableSet = Collections.unmodifiableSet((Set) this.target);
        }
        return unmodifiableSet;
    }

    public void removeFromOverlay(View view) {
        ((ViewGroupOverlay) this.target).remove(view);
    }

    public void setMediaContent(MediaContent mediaContent) {
        NativeAdDelegate delegate = ((NativeAdView) this.target).delegate;
        // With no delegate the call does nothing.
        if (delegate != null) {
            try {
                // NativeMediaContent and null go on to the delegate; any other non-null type is
                // logged and dropped.
                if (mediaContent instanceof NativeMediaContent) {
                    Objects.requireNonNull((NativeMediaContent) mediaContent);
                } else if (mediaContent != null) {
                    DeviceLog.warn("Use MediaContent provided by NativeAd.getMediaContent");
                    return;
                }
                delegate.setMediaContent(mediaContent);
            } catch (RemoteException e) {
                // A remote failure is logged, not rethrown.
                DeviceLog.error("Unable to call setMediaContent on delegate", e);
            }
        }
    }

    @Override
    public void onStateChanged(boolean state) {
        AdWebView adWebView = ((AdHolder) this.target).adDelegate;
        // Does nothing when the holder has no ad view; the state flag is not passed on.
        if (adWebView != null) {
            adWebView.onOverlayStateChanged();
        }
    }

    /**
     * Cancels the future without interrupting a task already running; the request argument is not
     * used.
     */
    @Override
    public void cancel(CancelRequest cancelRequest) {
        ((ScheduledFuture) this.target).cancel(false);
    }

    @Override
    public Object readAsMap() {
        TableQuery tableQuery = (TableQuery) this.target;
        // Reads the fixed columns of the whole table with no selection or ordering; column 0
        // becomes the key and column 1 the value.
        Cursor query = tableQuery.database.query(tableQuery.table, TableQuery.columns, null, null, null);
        if (query == null) {
            return Collections.emptyMap();
        }
        try {
            int count = query.getCount();
            if (count == 0) {
                return Collections.emptyMap();
            }
            // Up to 256 rows go into an ArrayMap. Above that, a HashMap with load factor 1.0
            // holds count entries without resizing; for example, 300 rows fit in capacity 300.
            Map createMap = count <= 256 ? new ArrayMap(count) : new HashMap(count, 1.0f);
            while (query.moveToNext()) {
                // A repeated key keeps the value from the later row.
                createMap.put(query.getString(0), query.getString(1));
            }
            return createMap;
        } finally {
            // The cursor is closed on every path past the null check, including the empty case.
            query.close();
        }
    }
}
