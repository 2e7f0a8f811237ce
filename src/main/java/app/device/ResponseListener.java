package app.device;

import com.google.android.gms.internal.ads.s1_2;

/**
 * Listener that receives the text of a {@link TextRequest} response.
 */
public final class ResponseListener<T> extends s1_2<T> { }
