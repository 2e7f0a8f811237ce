/*
 * Intercepts WebView navigations for MainActivity. An intent: link goes to the activity's template
 * handler and a market: link opens as an external activity; both stop the WebView load. When ads
 * are on, every other URL counts toward an interstitial trigger, as does any link whose parse
 * fails. Once the count passes retryLimit, a URL containing the check_url resource string shows
 * the interstitial and resets the count. Those URLs are left for the WebView to load.
 */
package app.listeners;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.jvm.internal.Intrinsics;

import com.belrivio.bibles.MainActivity;
import com.belrivio.bibles.R;

import java.net.URISyntaxException;

import kotlin.text.StringsKt;

public final class AdUrlInterceptClient extends WebViewClient {

    public final MainActivity activity;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        String uri = request.getUrl().toString();
        Intrinsics.checkNotNullExpressionValue(uri, "request.url.toString()");

        /** Intent and market links are handled by the app instead of the WebView */
        if (StringsKt.startsWith(uri, "intent:", false)) {
            try {
                // parseUri only rejects malformed intent URIs; its result is discarded, and the
                // raw string goes to handleTemplateUrl. A parse error falls through to the ad
                // counting below, and the WebView then loads the URL.
                Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                activity.handleTemplateUrl(uri);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (StringsKt.startsWith(uri, "market:", false)) {
            try {
                Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // A page must not pick the component that gets started
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app on the device handles the link; it stays taken.
                        e.printStackTrace();
                    }
                }
                // Returns true even when no app handled the link, so the WebView never loads a
                // market: URL that parsed.
                return true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        if(activity.showAds) {
            // The counter grows on every navigation that reaches here, not just on check URLs.
            // With retryLimit 2, a check URL shows the ad only when it is at least the third
            // navigation since the last reset.
            activity.retryCount++;
            String checkUrl = activity.getResources().getString(R.string.check_url);
            Intrinsics.checkNotNullExpressionValue(checkUrl, "getResources().getString(R.string.check_url)");
            if (StringsKt.contains(uri, checkUrl, false)) {
                if (activity.retryCount > activity.retryLimit) {
                    // Every load fills preloadedInterstitialAd; the ad to show moves from there into
                    // interstitialAd, which the content callback clears when it ends.
                    if (activity.interstitialAd == null) {
                        activity.interstitialAd = activity.preloadedInterstitialAd;
                        activity.preloadedInterstitialAd = null;
                    }
                    if (activity.interstitialAd != null) {
                        activity.interstitialAd.setFullScreenCallback(new InterstitialContentCallback(activity));
                        if (activity.interstitialAd != null) {
                            activity.interstitialAd.show(activity);
                        }
                    }
                    // The count resets even when there was no ad to show.
                    activity.retryCount = 0;
                }
            }
        }
        // Returning false lets the WebView load the URL itself.
        return false;
    }
    public AdUrlInterceptClient(MainActivity activity) {
        this.activity = activity;
    }
}
