package io.selvedex.sdk.launch;

import android.content.Context;

import io.selvedex.sdk.registry.DataRegistry;

/**
 * Holds the store and context for a deferred deeplink request.
 */
public class DeferredDeeplinkParams {

    public DataRegistry store;

    public Context context;

    public DeferredDeeplinkParams(DataRegistry store, Context context){
        this.store = store;
        this.context = context;
    }
}
