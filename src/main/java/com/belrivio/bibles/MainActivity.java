/*
 * Runs the app's main screen: onCreate requests app info from the server with Volley, picks the
 * start url from intent extras, sets up Kakao, Firebase Messaging and Mobile Ads, enqueues
 * MyWorker once and starts a background thread that posts a tick to the UI thread each second.
 * Sharing goes through handleTemplateUrl, which reads title and imageUrl from a url, then a token
 * check or loginKakao, whose login callbacks call sendKakaoLink. Back presses walk the web view
 * history, return to the home url, and from there open the exit ad screen or the exit dialog. The
 * public fields are state that listeners given this activity can read and change.
 */
package com.belrivio.bibles;

import app.listeners.AccessTokenCallback;
import app.listeners.EmptyCallback;
import app.listeners.InterstitialLoadCallback;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;

import ads.AdLoadError;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.data.FunctionHelper;
import app.volley.JsonObjectRequest;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kakao.sdk.auth.TokenManager;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;
import com.kakao.sdk.common.util.KakaoCustomTabsClient;
import com.kakao.sdk.link.LinkClient;
import com.kakao.sdk.link.WebSharerClient;
import com.kakao.sdk.link.model.LinkResult;
import com.kakao.sdk.user.UserApiClient;

import errors.AppInfoErrorListener;

import io.selvedex.sdk.configuration.CoreWrapper;

import interstitial.InterstitialAdHandle;
import interstitial.InterstitialLoadListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

import requests.AppInfoListener;

public final class MainActivity extends AppCompatActivity {

    public final static int DEFAULT_VALUE = 0;
    public AdView adView;
    public WebView webView;
    public String title = "";
    public String imageUrl = "";

    public int retryCount;
    public int retryLimit = 3;

    /**
     * Set in onCreate from versionName parsed as an integer.
     */
    public int appVersion;

    public boolean isLoading;

    public InterstitialAdHandle interstitialAd;
    /**
     * When false, onBackPressed finishes at once without touching webView; when true, webView must
     * already be set.
     */
    public boolean isWebViewOpened;
    /**
     * Url to open; onCreate and onNewIntent both fall back to my_url when no extra starts with it.
     */
    public String targetUrl = "";

    /**
     * Starts true, so until something clears it, back on the home url opens AdmobMiddleActivity.
     */
    public boolean exitOnBack = true;

    public boolean showAds = true;
    public boolean validUrl = true;
    /**
     * Incremented by loadInterstitialAd on every load request, before any load result arrives, so
     * it counts requests rather than displayed ads.
     */
    public int adShowCount;
    /**
     * Holds the ad from preloadInterstitialAd; null until a load succeeds and set back to null
     * after a failed load.
     */
    public InterstitialAdHandle preloadedInterstitialAd;

    /**
     * Static so it can be called with any MainActivity; the load result goes to an
     * InterstitialLoadCallback bound to that activity.
     */
    public static final void loadInterstitialAd(MainActivity activity) {
        String adUnitId = activity.getResources().getString(R.string.ad_inter);
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        InterstitialAdHandle.load(activity, adUnitId, new AdRequest(requestBuilder),
        new InterstitialLoadCallback(activity));
        activity.adShowCount++;}

    @SneakyThrows
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after the content is set
        // throws.
        getDelegate().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_intro);
        // Fetch app_info_02.txt from the app's server
        String siteUrl = getResources().getString(R.string.my_url);
        // A GET; the response goes to AppInfoListener and failures to AppInfoErrorListener, both
        // bound to this activity.
        Request<JSONObject> appInfoRequest = new JsonObjectRequest(Request.Method.GET, siteUrl + "app_info_02.txt", null,
                new AppInfoListener(this), new AppInfoErrorListener(this));
        BasicNetwork network = new BasicNetwork(new HurlStack());
        Context applicationContext = getApplicationContext();
        // A queue built by hand: HTTP goes through HurlStack and responses are cached under the
        // cache directory in "volley".
        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(applicationContext.getCacheDir(), "volley")), network);
        // Stop any running dispatchers before starting new ones
        queue.start();
        // Add the request to the queue
        queue.add(appInfoRequest);

        // Use the first url extra that starts with the app's url
        String myUrl = getResources().getString(R.string.my_url);
        targetUrl = myUrl;
        // Slot 0 holds the "url" extra and slots 1 to 9 hold "url1" to "url9"; a missing extra or
        // a null intent becomes the text "null" through String.valueOf.
        String[] extraUrls = new String[10];
        Intent intent = getIntent();
        extraUrls[0] = String.valueOf(intent == null ? null : intent.getStringExtra("url"));
        for (int i = 1; i < 10; i++) {
            extraUrls[i] = String.valueOf(intent == null ? null : intent.getStringExtra("url" + i));
        }
        // The first slot in that order whose text starts with my_url wins, case-sensitive; e.g.
        // with no "url" extra and url2 = my_url + "p", targetUrl becomes my_url + "p". With no
        // match it stays my_url.
        for (int i = 0; i <= 9; i++) {
            if (StringsKt.startsWith(String.valueOf(extraUrls[i]), myUrl, false)) {
                targetUrl = String.valueOf(extraUrls[i]);
                break;
            }
        }

        // @SneakyThrows lets the checked NameNotFoundException leave onCreate without a throws
        // clause.
        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        String versionName = packageInfo.versionName;
        // versionName must be a plain integer such as "12"; a value like "1.0" makes parseInt
        // throw and onCreate fail.
        appVersion = Integer.parseInt(versionName);

        // Initialize the Kakao SDK
        String kakaoAppKey = getResources().getString(R.string.kakao_app_key);
        KakaoSdk.init(this, kakaoAppKey);

        // Request the FCM registration token
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        Task<String> tokenTask = messaging.getToken();
        tokenTask.addOnCompleteListener(FunctionHelper.taskFactory);

        // Initialize the Mobile Ads SDK
        EmptyCallback initListener = EmptyCallback.INSTANCE;
        MobileAds.initialize(this, initListener);

        // The background job: WorkManager runs MyWorker once.
        WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.from(MyWorker.class));

        UiTickLoop tickLoop = new UiTickLoop();
        // Kotlin's thread(): starts at once, not a daemon, default class loader and name, priority
        // -1 meaning the default priority.
        ThreadsKt.thread(true, false, null, null, -1, tickLoop);
    }

    // Posts a tick to the UI thread once a second
    final class UiTickLoop extends Lambda implements Function0 {
        @SneakyThrows
        @Override
        public Object invoke() {
            // running and ticks are refs so MainScreenTick, which gets the same objects, sees
            // later changes; the loop ends only once running.element is false, and nothing in this
            // method clears it.
            Ref.BooleanRef running = new Ref.BooleanRef();
            running.element = true;
            Ref.IntRef ticks = new Ref.IntRef();
            while (running.element) {
                MainActivity activity = MainActivity.this;
                activity.runOnUiThread(new MainScreenTick(ticks, activity, running));
                // Counted here on the background thread after the post, while MainScreenTick runs
                // later on the UI thread.
                ticks.element++;
                // An interrupt makes sleep throw InterruptedException, which @SneakyThrows lets
                // out of invoke, ending the thread.
                Thread.sleep(1000L);
            }
            return Unit.INSTANCE;
        }

        UiTickLoop() {
            // The Lambda argument is the arity: 0 for this no-argument function.
            super(0);
        }
    }

    /**
     * Reads the decoded template_json query parameter of the url, stores the title and image url,
     * then shares through Kakao, logging in first if there is no token.
     */
    public final void handleTemplateUrl(String url)
            throws UnsupportedEncodingException, JSONException {
        // 1 - get query parameters of url
        List<String> query = StringsKt.split(url, new String[]{"&"}, false, 0);
        // 2  - get index for template_json= parameter
        int index = -1;
        int j = query.size() - 1;// find template_json from query
        if (0 <= j) {
        int i = 0;
        while (true) {
        int i2 = i + 1;
        String parameter = query.get(i);
        String[] separators = new String[]{"="};
        // Only the name before the first = is compared, exactly; in the example above the match is
        // at index 1.
        if (Intrinsics.areEqual(StringsKt.split(parameter, separators, false, 0).get(0), "template_json")) {
        index = i;
        break; // stop the loop and return index
        }
        if (i == j) {
        index = -1;
        break;// stop the loop and return index -1
        }
        i = i2;
        }
        }
        // Without the parameter nothing is stored and no sharing starts.
        if (index == -1) {
            return;
        } else {
        // Drops the 14 characters of "template_json=" to leave the JSON value, then decodes it.
        String text = URLDecoder.decode(query.get(index).toString().substring(14), "UTF-8");
            JSONObject pJson = new JSONObject(text).getJSONObject("P");
            // The values are not kept; getString throws JSONException when P lacks DID, SNM or
            // SIC, so these keys are required.
            pJson.getString("DID");
            pJson.getString("SNM");
            pJson.getString("SIC");
            JSONObject cJson = new JSONObject(text).getJSONObject("C");
            // C.TI is itself a JSON string, parsed again to read TD.T as the title.
            text = cJson.getString("TI");
            JSONObject tdJson = new JSONObject(text).getJSONObject("TD");
            text = tdJson.getString("T");
            title = text;
            text = cJson.getString("THL");
            // Drops the first and last characters of THL, e.g. the brackets of "[{"TH":{...}}]",
            // leaving the object that holds TH.THU.
            text = (text).substring(1, text.length() - 1);
            JSONObject thJson = new JSONObject(text).getJSONObject("TH");
            text = thJson.getString("THU");
            imageUrl = text;
            // Kakaolink - 1 use the stored token if there is one, else log in first
            if(TokenManager.getInstance().getToken() != null) {
                // Fetches token information
                UserApiClient.getInstance().accessTokenInfo(new AccessTokenCallback(this));
            } else {
                loginKakao();
            }
        }
    }

    /**
     * Needs title and imageUrl from handleTemplateUrl; otherwise both are still "" and the
     * template gets an empty Title and Image.
     */
    public final void sendKakaoLink() {
        String templateIdText = getString(R.string.kakao_templateID);
        // kakao_templateID must be a decimal number, else parseLong throws.
        long templateID = Long.parseLong(templateIdText);
        Map<String, String> serverCallbackArgs = new HashMap<>();
        serverCallbackArgs.put("Title", title);
        serverCallbackArgs.put("Image", imageUrl);
        LinkClient linkClient = LinkClient.getInstance();
        // When KakaoTalk can take the share, the result comes back to LinkResultCallback;
        // otherwise the share goes through a web sharer url.
        if (linkClient.isKakaoLinkAvailable(this)) {
            // talk api
            LinkResultCallback linkCallback = new LinkResultCallback();
            linkClient.customTemplate(this, templateID, serverCallbackArgs, linkCallback);
        } else {// link api
            WebSharerClient webSharer = WebSharerClient.getInstance();
            // The web sharer gets the same template arguments (Title, Image) as the KakaoTalk share.
            Uri uri = webSharer.customTemplateUri(templateID, serverCallbackArgs);
            try {
                // Returns once the default browser opens; UnsupportedOperationException falls
                // through to the hand-built intent below.
                KakaoCustomTabsClient.openWithDefault(this, uri);
                return;
            } catch (UnsupportedOperationException e) {}
            // Else open the sharer in a Custom Tab
            try {
                Intent intent = new Intent("android.intent.action.VIEW");
                Bundle bundle = new Bundle();
                // The SESSION extra, even with a null binder, marks the VIEW intent as a Custom
                // Tabs request; 1 for TITLE_VISIBILITY shows the page title.
                bundle.putBinder("android.support.customtabs.extra.SESSION", null);
                intent.putExtras(bundle);
                intent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", true);
                intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
                intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
                intent.setData(uri);
                // With no app to handle the intent, the exception is caught and nothing is shown.
                ContextCompat.startActivity(this, intent, null);
            } catch (ActivityNotFoundException e) {}
        }
    }
    /**
     * Callback for customTemplate: p1 is the LinkResult and p2 the error; an error wins over a
     * result, and with both null nothing happens.
     */
    final class LinkResultCallback extends Lambda implements Function2 {
        @Override
        public Object invoke(
                final Object p1, final Object p2) {
            LinkResult result = (LinkResult)p1;
            Throwable error = (Throwable)p2;

            if (error != null) {
                Log.e("ContentValues", "카카오링크 보내기 실패", error);
            } else if (result != null) {
                Log.d("ContentValues", "카카오링크 보내기 성공 " + result.getIntent());
                // Starting the returned intent is what hands the message over to KakaoTalk.
                MainActivity.this.startActivity(result.getIntent());

                Log.w("ContentValues", "Warning Msg: " + result.getWarningMsg());
                Log.w("ContentValues", "Argument Msg: " + result.getArgumentMsg());
            }
            return Unit.INSTANCE;
        }

        LinkResultCallback() {
            super(2);
        }
    }
    // Falls back to the Kakao account login unless the user cancelled
    final class KakaoTalkLoginCallback extends Lambda implements Function2 {
        private final Function2 accountCallback;

        @Override
        public Object invoke(Object p1, Object p2) {
            OAuthToken token = (OAuthToken)p1;
            Throwable error = (Throwable)p2;

            if (error != null) {
                Log.e("ContentValues", "카카오톡으로 로그인 실패", error);
                // A cancel by the user ends here; any other KakaoTalk login error retries with the
                // Kakao account login through accountCallback.
                if(error instanceof ClientError && ((ClientError) error).getReason() == ClientErrorCause.Cancelled) {
                } else {
                    UserApiClient.getInstance().loginWithKakaoAccount(MainActivity.this,
                                  accountCallback);}
            } else if (token != null) {
                // Success here only logs the access token.
                Log.i("ContentValues", "카카오톡으로 로그인 성공 " + token.getAccessToken());
            }
            return Unit.INSTANCE;
        }
        KakaoTalkLoginCallback(Function2 accountCallback) {
            super(2);
            this.accountCallback = accountCallback;
        }
    }
    /**
     * Login callback that calls sendKakaoLink on success and only logs on failure.
     */
    final class KakaoLoginCallback extends Lambda implements Function2 {
        @Override
        public Object invoke(Object p1, Object p2) {
            OAuthToken token = (OAuthToken)p1;
            Throwable error = (Throwable)p2;

            if (error != null) {
                Log.e("ContentValues", "로그인 실패", error);
            } else if (token != null) {
                Log.i("ContentValues", "로그인 성공 " + token.getAccessToken());
                // A fresh token is in place, so the share goes ahead with the stored title and
                // imageUrl.
                MainActivity.this.sendKakaoLink();
            }
            return Unit.INSTANCE;
        }
        KakaoLoginCallback() {
            super(2);
        }
    }
    /**
     * Account-login callback: on success it sends the link, on failure it only logs.
     */
    final class KakaoAccountLoginCallback extends Lambda implements Function2 {
        @Override
        public Object invoke(Object p1, Object p2) {
            OAuthToken token = (OAuthToken)p1;
            Throwable error = (Throwable)p2;

            if (error != null) {
                Log.e("ContentValues", "카카오계정으로 로그인 실패", error);
            } else if (token != null) {
                Log.i("ContentValues", "카카오계정으로 로그인 성공 " + token.getAccessToken());
                MainActivity.this.sendKakaoLink();
            }
            return Unit.INSTANCE;
        }
        KakaoAccountLoginCallback() {
            super(2);
        }
    }
    // Kakaolink - 2 login kakao
    public final void loginKakao() {
        // Starts a KakaoTalk login whose success calls sendKakaoLink through KakaoLoginCallback,
        // before the availability check below.
        UserApiClient.getInstance().loginWithKakaoTalk(this, new KakaoLoginCallback());
        final KakaoAccountLoginCallback accountCallback = new KakaoAccountLoginCallback();

        // 카카오톡 설치 여부 확인
        if (UserApiClient.getInstance().isKakaoTalkLoginAvailable(this)) {
            // 카카오톡으로 로그인
            UserApiClient.getInstance().loginWithKakaoTalk(this, new KakaoTalkLoginCallback(accountCallback));
        } else {
            // 카카오계정으로 로그인
            UserApiClient.getInstance().loginWithKakaoAccount(this, accountCallback);
        }
    }

    /**
     * Keeps the loaded ad in preloadedInterstitialAd and clears it on failure, so a non-null field
     * means a loaded ad is ready.
     */
    public final void preloadInterstitialAd() {
        String adUnitId = getResources().getString(R.string.ad_inter);
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        InterstitialAdHandle.load(this, adUnitId, new AdRequest(requestBuilder), new InterstitialLoadListener() {
            @Override
            public void onAdFailedToLoad(AdLoadError loadError) {
                MainActivity.this.preloadedInterstitialAd = null;
            }

            @Override
            public void onAdLoaded(Object ad) {
                InterstitialAdHandle loadedAd = (InterstitialAdHandle) ad;
                Log.d("ContentValues", "Ad was loaded.");
                MainActivity.this.preloadedInterstitialAd = loadedAd;
            }
        });
    }

    /**
     * Modal exit confirmation: "네" (yes) finishes the activity, "아니오" (no) goes to
     * ExitCancelListener, which only logs.
     */
    public final void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String appName = getResources().getString(R.string.app_name);
        builder.setTitle(appName);
        builder.setIcon(R.mipmap.ic_myicon);
        builder.setMessage("정말 종료하시겠습니까?");
        String positive = "네";
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                return;}};
        builder.setPositiveButton(positive, positiveListener);
        String negative = "아니오";
        builder.setNegativeButton(negative, new ExitCancelListener());
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        if (!isWebViewOpened) {
            finish();
            return;
        }
        // A null url becomes "null" here and takes the history path below; home means an exact
        // match with my_url, so my_url + "#top" counts as an inner page.
        String currentUrl = String.valueOf(webView.getUrl());
        String myUrl = getResources().getString(R.string.my_url);
        // On the home url, back asks before exiting rather than navigating: on the exit ad screen
        // while app-info leaves exitOnBack set, else in the exit dialog.
        if (currentUrl.equals(myUrl)) {
            if (exitOnBack) {
                startActivity(new Intent(this, AdmobMiddleActivity.class));
            } else {
                showExitDialog();
            }
        } else {
              // On an inner page, back steps through history when there is any; e.g. my_url →
              // my_url + "a" → my_url + "b", and back returns to my_url + "a".
              if(webView.canGoBack()) {
                  webView.goBack();
              } else if(currentUrl.equals(myUrl)) {
              showExitDialog();
            } else {
            // With no history, the home url is loaded, so the next back press lands in the home
            // branch.
            webView.loadUrl(getResources().getString(R.string.my_url));
         }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CoreWrapper.deeplinkWithIntent(intent);
        // Only the "url" extra is checked here, not url1 to url9; a missing one becomes "null", so
        // the length test only rules out an empty extra.
        String newUrl = String.valueOf(intent==null?null:intent.getStringExtra("url"));
        String myUrl = getResources().getString(R.string.my_url);
        if (newUrl.length() > 0 && StringsKt.startsWith(String.valueOf(newUrl), myUrl, false)) {
            // Only targetUrl changes; nothing here loads it into webView.
            this.targetUrl = newUrl;
        } else {
            this.targetUrl = myUrl;
        }
    }
}
