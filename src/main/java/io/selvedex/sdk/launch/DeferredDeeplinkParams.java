package io.selvedex.sdk.launch;

import android.content.Context;

import io.selvedex.sdk.registry.DataRegistry;

/**
 * Holds the store and context for a deferred deeplink request, or, in its three-string form, what
 * the request asks with.
 */
public class DeferredDeeplinkParams {

    public DataRegistry store;

    public Context context;

    public String platform;

    public String adid;

    public String appKey;

    public DeferredDeeplinkParams(DataRegistry store, Context context){
        this.store = store;
        this.context = context;
    }

    public DeferredDeeplinkParams(String platform, String adid, String appKey) {
        this.platform = platform;
        this.adid = adid;
        this.appKey = appKey;
    }
}
