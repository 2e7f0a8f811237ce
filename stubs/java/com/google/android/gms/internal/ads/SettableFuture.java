// Stand-in for the Google Mobile Ads settable future (the ads library is not served): set() completes
// it with a value that get() then returns.
package com.google.android.gms.internal.ads;

import java.util.concurrent.CompletableFuture;

public class SettableFuture<T> extends CompletableFuture<T> {
    public void set(T value) {
        complete(value);
    }
}
