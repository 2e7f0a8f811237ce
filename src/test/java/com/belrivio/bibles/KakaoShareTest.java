package com.belrivio.bibles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;

import com.kakao.sdk.auth.TokenManager;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KakaoShareTest {
    /**
     * shared() sets this as a side effect, and the asserts after it read the intent from here.
     */
    private Intent started;

    private boolean shared(MainActivity activity) throws InterruptedException {
        // Polls for the next started activity and keeps it in started. Returns true once one
        // appears.
        return AppRun.runUntil(() -> (started = shadowOf(activity).getNextStartedActivity()) != null);
    }

    private static JSONObject args(String json) throws JSONException {
        // Some query values wrap the args under template_args and others hold them bare. Both
        // forms yield the inner object.
        return new JSONObject(json).has("template_args") ? new JSONObject(json).getJSONObject("template_args") : new JSONObject(json);
    }

    @Test
    public void aShareLinkWithATokenOpensKakaoTalksShareIntent() throws Exception {
        AppRun.site();
        MainActivity activity = AppRun.open();
        ResolveInfo talk = new ResolveInfo();
        talk.activityInfo = new ActivityInfo();
        talk.activityInfo.packageName = "com.kakao.talk";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kakaolink://send")), talk);
        // The token stays valid for another minute, so no login is needed before sharing.
        TokenManager.getInstance().setToken(new OAuthToken("token", System.currentTimeMillis() + 60_000));

        // follow returns true because the app handles the share link itself and does not load it.
        assertTrue(AppRun.follow(activity, AppRun.shareLink()));
        assertTrue(shared(activity));
        assertEquals("kakaolink", started.getData().getScheme());
        assertEquals("1", started.getData().getQueryParameter("template_id"));
        JSONObject args = args(started.getData().getQueryParameter("template_args"));
        assertEquals("오늘의 말씀", args.getString("Title"));
        assertEquals("http://localhost:18080/verse.png", args.getString("Image"));
    }

    @Test
    public void withoutKakaoTalkABrowserWithCustomTabsOpensTheSharerOnce() throws Exception {
        AppRun.site();
        MainActivity activity = AppRun.open();
        ResolveInfo browser = new ResolveInfo();
        browser.serviceInfo = new ServiceInfo();
        browser.serviceInfo.packageName = "com.android.chrome";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent("android.support.customtabs.action.CustomTabsService"), browser);
        TokenManager.getInstance().setToken(new OAuthToken("token", System.currentTimeMillis() + 60_000));

        activity.handleTemplateUrl(AppRun.shareLink());
        assertTrue(shared(activity));
        assertEquals("com.android.chrome", started.getPackage());
        // The share starts exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noTemplateMissingFieldInvalidTokenAndCancelledLogin() throws Exception {
        AppRun.site();
        MainActivity activity = AppRun.open();
        // No template_json: nothing is shared.
        activity.handleTemplateUrl("intent:kakaolink://send?appkey=k#Intent;end");
        // title stays empty, which shows nothing was parsed.
        assertEquals("", activity.title);
        // A P field missing: the template is refused.
        String noSic = AppRun.shareLink().replace("%2C%22SIC%22%3A%22http%3A%2F%2Flocalhost%3A18080%2Ficon.png%22", "");
        // The exception reaches the caller and no activity is started.
        assertThrows(JSONException.class, () -> activity.handleTemplateUrl(noSic));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An expired token: login (no KakaoTalk here, so the account), then the web sharer.
        TokenManager.getInstance().setToken(new OAuthToken("old", System.currentTimeMillis() - 1));
        activity.handleTemplateUrl(AppRun.shareLink());
        assertTrue(shared(activity));
        assertEquals("sharer.kakao.com", started.getData().getHost());
        assertEquals("오늘의 말씀", args(started.getData().getQueryParameter("validation_params")).getString("Title"));
        OAuthToken fresh = TokenManager.getInstance().getToken();
        // The login stored a new token that has not yet expired.
        assertTrue(fresh.expiresAt > System.currentTimeMillis());

        // A KakaoTalk login the user cancelled ends there; another failure falls back to the account.
        TokenManager.getInstance().setToken(null);
        // The callbacks are invoked directly with a login error, the way a failed login would
        // report it.
        activity.new KakaoTalkLoginCallback(activity.new KakaoAccountLoginCallback())
                .invoke(null, new ClientError(ClientErrorCause.Cancelled, "cancelled"));
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled login has no fallback, starts nothing and stores no token.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(TokenManager.getInstance().getToken());
        activity.new KakaoTalkLoginCallback(activity.new KakaoAccountLoginCallback())
                .invoke(null, new ClientError(ClientErrorCause.NotSupported, "no KakaoTalk"));
        assertTrue(shared(activity));
        assertNotNull(TokenManager.getInstance().getToken());
    }
}
