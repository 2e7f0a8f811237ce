package app.device;

import com.google.android.gms.internal.ads.SettableFuture;

/**
 * Listener that receives the text of a {@link TextRequest} response.
 */
public final class ResponseListener<T> extends SettableFuture<T> { }
