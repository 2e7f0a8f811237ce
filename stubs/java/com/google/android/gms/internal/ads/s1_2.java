// Stand-in for the Google Mobile Ads settable future (the ads library is not served): b() completes
// it with a value that get() then returns.
package com.google.android.gms.internal.ads;

import java.util.concurrent.CompletableFuture;

public class s1_2<T> extends CompletableFuture<T> {
    public void b(T value) {
        complete(value);
    }
}
