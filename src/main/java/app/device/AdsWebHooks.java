/*
 * Collects device, display, cookie and WebView queries as overridable instance methods, plus a
 * static check on the process uid. Callers go through an instance, so a subclass replaces any
 * default by overriding that method. Two defaults return fixed values without reading their
 * arguments: isConfigurationChanged returns false and getNetworkType returns 1001.
 * restoreActivityState does nothing.
 */
package app.device;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import com.google.android.gms.internal.ads.AdWebView;
import com.google.android.gms.internal.ads.b2_2;

import java.io.InputStream;
import java.util.Map;

/**
 * The annotation tells lint that the class may use API 16 calls; it adds no check at run time.
 */
@TargetApi(16)
public class AdsWebHooks {
    public AdsWebHooks() {
    }

    // True when running as root (uid 0) or as the system user (uid 1000).
    public static final boolean isSystemUid() {
        // Process.myUid gives the uid of the current process, and only the raw values 0 and 1000
        // match, so an ordinary app uid such as 10123 returns false.
        int myUid = android.os.Process.myUid();
        return myUid == 0 || myUid == 1000;
    }

    public long getAvailableSpaceKb() {
        throw null;
    }

    public int getApiLevel() {
        throw null;
    }

    public int getTransitionScale(ContentResolver contentResolver) {
        throw null;
    }

    public int getWindowScale(ContentResolver contentResolver) {
        throw null;
    }

    public boolean isHardwareAccelerated(View view) {
        throw null;
    }

    public CookieManager getCookieManager(Context context) {
        throw null;
    }

    /**
     * Reports no change for every activity and configuration passed in.
     */
    public boolean isConfigurationChanged(Activity activity, Configuration configuration) {
        return false;
    }

    public void restoreActivityState(Activity activity) {
    }

    public int getRingerMode() {
        throw null;
    }

    /**
     * Returns 1001 whatever context and manager are given; an overriding class can compute a value
     * instead.
     */
    public int getNetworkType(Context context, TelephonyManager telephonyManager) {
        return 1001;
    }

    public b2_2 createWebView(AdWebView adWebView, com.google.android.gms.internal.ads.w_2 config, boolean enabled) {
        throw null;
    }

    public ViewGroup.LayoutParams getLayoutParams() {
        throw null;
    }

    public String getUserAgent(Context context) {
        throw null;
    }

    public WebResourceResponse createResponse(String mimeType, String encoding, int statusCode, String reasonPhrase, Map<String, String> headers, InputStream data) {
        throw null;
    }

    public boolean applySettings(Context context, WebSettings settings) {
        throw null;
    }

    public void prepareWebView(Context context) {
        throw null;
    }

    public Drawable createBlurredDrawable(Context context, Bitmap bitmap, boolean scaled, float radius) {
        throw null;
    }
}
