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
import android.os.RemoteException;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AlertController;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.internal.ads.d0_2;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.k_2;
import com.google.gson.n_2;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.model.ApplicationContextInfo;
import com.kakao.sdk.common.model.ApprovalType;
import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;
import com.kakao.sdk.common.model.ServerHosts;
import com.kakao.sdk.link.model.LinkResult;

import errors.AppInfoErrorListener;

import f.h_2;

import j.f_2;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;

import m4.r_2;

import org.json.JSONException;
import org.json.JSONObject;

import requests.AppInfoListener;

import s2.d_2;

import tokens.FunctionHelper;

import x3.an;
import x3.bo;
import x3.fo;
import x3.qk;
import x3.r20;
import x3.uu0;
import x3.yc0;
import x3.zb0;
import x3.zv;

import y1.j_2;
import y1.o_2;
import y1.p_2;

import z1.l_2;

import z2.r0_2;

public final class MainActivity extends h_2 {

    public final static int DEFAULT_VALUE = 0;
    public AdView adView;
    public WebView webView;
    public String title = "";
    public String imageUrl = "";

    public int retryCount;
    public int retryLimit = 3;

    public int appVersion;

    public boolean isLoading;

    public a3.a_2 interstitialAd;
    public boolean isWebViewOpened;
    public String targetUrl = "";

    public boolean exitOnBack = true;

    public boolean showAds = true;
    public boolean validUrl = true;
    public int adShowCount;
    public a3.a_2 preloadedInterstitialAd;

    /**
     * Loads a fresh interstitial for the given activity and counts the attempt in adShowCount; the
     * count grows on every call, whether or not the ad later loads.
     */
    public static final void loadInterstitialAd(MainActivity activity) {
        String adUnitId = activity.getResources().getString(R.string.ad_inter);
        d_2.a_2 requestBuilder = new d_2.a_2();
        a3.a_2.a(activity, adUnitId, new d_2(requestBuilder),
        new InterstitialLoadCallback(activity));
        activity.adShowCount++;}

    /**
     * Checked exceptions thrown here, such as a missing package name or a non-numeric version
     * name, propagate unchecked through SneakyThrows and abort onCreate.
     */
    @SneakyThrows
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        p().t(1);
        setContentView(R.layout.activity_intro);
        // Fetch app_info_02.txt from the app's server
        String url01 = getResources().getString(R.string.my_url);
        // Method code 0 is a GET; the response goes to AppInfoListener and failures to
        // AppInfoErrorListener, both bound to this activity.
        o_2 appInfoRequest = new z1.h_2(0, url01 + "app_info_02.txt", null,
                new AppInfoListener(this), new AppInfoErrorListener(this));
        z1.b_2 network = new z1.b_2(new z1.g_2());
        Context applicationContext = getApplicationContext();
        p_2 queue = new p_2(new z1.d_2(new l_2(applicationContext)), network);
        // Stop any running dispatchers before starting new ones
        y1.d_2 cacheDispatcher = queue.i;
        // Dispatchers left from an earlier start are flagged with p and interrupted first so two
        // sets never drain the same queues at once.
        if (cacheDispatcher != null) {
            cacheDispatcher.p = true;
            cacheDispatcher.interrupt();
        }
        for (j_2 networkDispatcher : queue.h) {
            if (networkDispatcher != null) {
                networkDispatcher.p = true;
                networkDispatcher.interrupt();
            }
        }
        (queue.i = new y1.d_2(queue.c, queue.d, queue.e, queue.g)).start();
        for (int i = 0; i < queue.h.length; i++) {
            j_2 networkDispatcher = new j_2(queue.d, queue.f, queue.e, queue.g);
            queue.h[i] = networkDispatcher;
            networkDispatcher.start();
        }
        // Add the request to the queue
        appInfoRequest.s = queue;
        synchronized (queue.b) {
            queue.b.add(appInfoRequest);
        }
        appInfoRequest.r = queue.a.incrementAndGet();
        appInfoRequest.a("add-to-queue");
        queue.a(appInfoRequest, 0);
        // Requests with t unset skip the cache queue and go straight to the network queue.
        if (!appInfoRequest.t) {
            queue.d.add(appInfoRequest);
        } else {
            queue.c.add(appInfoRequest);
        }

        // Use the first url extra that starts with the app's url
        String myUrl = getResources().getString(R.string.my_url);
        targetUrl = myUrl;
        // Extras "url" and "url1" through "url9" are read in that order, ten slots in all.
        String[] extraUrls = new String[10];
        Intent intent = getIntent();
        // A missing extra becomes the literal string "null" through String.valueOf, which does not
        // start with the app url and so is never picked.
        extraUrls[0] = String.valueOf(intent == null ? null : intent.getStringExtra("url"));
        for (int i = 1; i < 10; i++) {
            extraUrls[i] = String.valueOf(intent == null ? null : intent.getStringExtra("url" + i));
        }
        for (int i = 0; i <= 9; i++) {
            // The first extra that starts with my_url wins; if none does, targetUrl stays my_url.
            if (c8.h_2.q(String.valueOf(extraUrls[i]), myUrl, false, 2)) {
                targetUrl = String.valueOf(extraUrls[i]);
                break;
            }
        }

        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        String versionName = packageInfo.versionName;
        // The version name must be a plain integer such as "12"; a name like "1.2" throws
        // NumberFormatException.
        appVersion = Integer.parseInt(versionName);

        // Initialize the Kakao SDK
        String kakaoAppKey = getResources().getString(R.string.kakao_app_key);
        // The custom scheme is "kakao" joined with the app key.
        String customScheme = f_2.a("kakao", kakaoAppKey);
        ServerHosts hosts = new ServerHosts();
        ApprovalType approvalType = new ApprovalType();
        u6.a_2.a_3 sdkType = u6.a_2.a_3.KOTLIN;
        u6.a_2.b = hosts;
        u6.a_2.c = false;
        u6.a_2.d = approvalType;
        // The context info is set last, after hosts, flag and approval type are in place.
        u6.a_2.a = new ApplicationContextInfo(this, kakaoAppKey, customScheme, sdkType);

        // Request the FCM registration token
        FirebaseMessaging messaging;
        synchronized (FirebaseMessaging.class) {
            messaging = FirebaseMessaging.getInstance(com.google.firebase.a_2.b());
        }
        d6.a_2 instanceId = messaging.b;
        m4.i_2 tokenTask;
        // Uses the instance-id token when that component is present, otherwise fetches the token
        // on the messaging executor.
        if (instanceId != null) {
            tokenTask = instanceId.b();
        } else {
            m4.j_2 tokenSource = new m4.j_2<>();
            messaging.h.execute(new r_2(messaging, tokenSource));
            tokenTask = tokenSource.a;
        }
        tokenTask.c(FunctionHelper.INSTANCE);

        // Initialize the Mobile Ads SDK
        EmptyCallback initListener = EmptyCallback.INSTANCE;
        d0_2 adsSettings = d0_2.a();
        // Under the settings lock, a second caller while initialization is running only queues its
        // listener, and a caller after it finished is called back at once.
        synchronized (adsSettings.b) {
            if (adsSettings.d) {
                d0_2.a().a.add(initListener);
            } else if (adsSettings.e) {
                initListener.a(adsSettings.c());
            } else {
                // Marks initialization as running before any SDK call so re-entrant calls take the
                // queuing branch.
                adsSettings.d = true;
                d0_2.a().a.add(initListener);
                try {
                    if (false) {
                        throw (RemoteException) null;
                    }
                    if (zb0.n == null) {
                        zb0.n = new zb0();
                    }
                    zb0.n.f(this, null);
                    adsSettings.d(this);
                    adsSettings.c.D3(new an(adsSettings));
                    adsSettings.c.X2(new zv());
                    adsSettings.c.a();
                    adsSettings.c.Y2(null, new v3.b_2<>(null));
                    Objects.requireNonNull(adsSettings.f);
                    Objects.requireNonNull(adsSettings.f);
                    fo.a(this);
                    bo<Boolean> initFlag = fo.i3;
                    // When the flag is off and the version string does not end in "0", init is
                    // reported as unavailable and the listener is still notified on the main
                    // thread.
                    if (!qk.d.c.a(initFlag).booleanValue() && !adsSettings.b().endsWith("0")) {
                        r0_2.f("Google Mobile Ads SDK initialization functionality unavailable for this session. Ad requests can be made at any time.");
                        adsSettings.g = new uu0(adsSettings);
                        r20.b.post(new y2.j_2(adsSettings, initListener));
                    }
                } catch (RemoteException e) {
                    r0_2.j("MobileAdsSettingManager initialization failed", e);
                }
            }
        }

        UiTickLoop tickLoop = new UiTickLoop();
        // Starts the once-a-second tick loop on its own thread.
        new u7.a_2(tickLoop).start();
    }

    // Posts a tick to the UI thread once a second
    final class UiTickLoop extends z7.b_2 implements y7.a_2 {
        @SneakyThrows
        @Override
        public Object a() {
            z7.c_2 running = new z7.c_2();
            running.a = true;
            z7.d_2 ticks = new z7.d_2();
            // The posted task receives the running flag and can clear it, which ends the loop
            // after the current sleep.
            while (running.a) {
                MainActivity activity = MainActivity.this;
                activity.runOnUiThread(new androidx.emoji2.text.e_2(ticks, activity, running));
                ticks.a++;
                Thread.sleep(1000L);
            }
            return s7.i_2.a;
        }

        UiTickLoop() {
            super(0);
        }
    }

    /**
     * Reads the template_json query parameter of the decoded url, stores the title and image url,
     * then shares through Kakao, logging in first if there is no token.
     */
    public final void handleTemplateUrl(String new_url_)
            throws UnsupportedEncodingException, JSONException {
        // 1 - get query parameters of new_url_
        String decode_url = URLDecoder.decode(new_url_, "UTF-8");
        List<String> query = c8.h_2.x(decode_url, new String[]{"&"}, false, 0, 6);
        // 2  - get index for template_json= parameter
        int index = -1;
        // j is the last index; an empty query list skips the search and leaves index at -1.
        int j = query.size() - 1;// find template_json from query
        if (0 <= j) {
        int i = 0;
        while (true) {
        int i2 = i + 1;
        String str_ = query.get(i);
        String[] teamNames_ = new String[]{"="};
        // A parameter matches when the text before its first "=" is exactly template_json.
        if (yc0.a(c8.h_2.x(str_, teamNames_, false, 0, 6).get(0), "template_json")) {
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
        // Without template_json nothing is shared and title and imageUrl stay unchanged.
        if (index == -1) {
            return;
        } else {
        // Drops the 14 characters of "template_json=" to leave the JSON value.
        String teamNames_ = query.get(index).toString().substring(14);
            JSONObject str_strGetPMO = new JSONObject(teamNames_).getJSONObject("P");
            // The P fields are read only so that a missing field throws JSONException.
            str_strGetPMO.getString("DID");
            str_strGetPMO.getString("SNM");
            str_strGetPMO.getString("SIC");
            JSONObject str_strGetC = new JSONObject(teamNames_).getJSONObject("C");
            teamNames_ = str_strGetC.getString("TI");
            // C.TI holds JSON as a string, parsed again to reach TD.T.
            JSONObject str_strGetTD = new JSONObject(teamNames_).getJSONObject("TD");
            teamNames_ = str_strGetTD.getString("T");
            title = teamNames_;
            teamNames_ = str_strGetC.getString("THL");
            // THL carries one wrapping character at each end, e.g. "[{...}]" becomes "{...}",
            // before it is parsed for TH.THU.
            teamNames_ = (teamNames_).substring(1, teamNames_.length() - 1);
            JSONObject str_strGetTH = new JSONObject(teamNames_).getJSONObject("TH");
            teamNames_ = str_strGetTH.getString("THU");
            imageUrl = teamNames_;
            // Kakaolink - 1 use the stored token if there is one, else log in first
            if(s6.b_2.a().a_5.b.a_5.a() != null) {
                // Fetches token information
                z6.b_2.a().a_5.a().t(new z6.c_2(new AccessTokenCallback(this)));
            } else {
                // The login callbacks call sendKakaoLink once a token is obtained.
                loginKakao();
            }
        }
    }

    public final void sendKakaoLink() {
        String templateID_ = getString(R.string.kakao_templateID);
        // kakao_templateID must be a decimal long or this throws NumberFormatException.
        long templateID = Long.parseLong(templateID_);
        Map<String, String> serverCallbackArgs = new HashMap<>();
        serverCallbackArgs.put("Title", title);
        serverCallbackArgs.put("Image", imageUrl);
        s7.f_2 linkClientLazy = (s7.f_2) x6.c_2.c;
        x6.c_2 linkClient = (x6.c_2) linkClientLazy.getValue();
        x6.a_2 intentResolver = linkClient.b;
        if (intentResolver.c.a(this, new Intent("android.intent.action.VIEW",
                new Uri.Builder().scheme("kakaolink").authority("send").build())) != null) {
            // talk api
            x6.c_2 talkLinkClient = (x6.c_2) linkClientLazy.getValue();
            LinkResultCallback linkCallback = new LinkResultCallback();
            talkLinkClient.a_5.a(templateID, serverCallbackArgs)
                    .t(new x6.d_2(talkLinkClient, linkCallback, this, null));
        } else {// link api
            x6.e_2 webSharer = (x6.e_2) ((s7.f_2) x6.e_2.c).getValue();
            com.google.gson.l_2 validationParams = new com.google.gson.l_2();
            Long templateIdValue = templateID;
            // templateID is a primitive already, so the null branch is never taken here.
            com.google.gson.i_2 templateIdElement = templateIdValue == null ? k_2.a : new n_2(templateIdValue);
            validationParams.a.put("template_id", templateIdElement);
            validationParams.o("link_ver", "4.0");
            Uri.Builder builder = new Uri.Builder().scheme("https")
                    .authority(u6.a_2.b.c()).path("talk/friends/picker/easylink")
                    .appendQueryParameter("app_key", webSharer.b.b())
                    .appendQueryParameter("ka", webSharer.a_5.a());
            Uri uri = builder.appendQueryParameter("validation_action", "custom")
                    .appendQueryParameter("validation_params", validationParams.toString()).build();
            try {
                w6.d_2.a(this, uri);
            } catch (UnsupportedOperationException e) {}
            // Open the sharer in a Custom Tab
            try {
                Intent intent = new Intent("android.intent.action.VIEW");
                Bundle bundle = new Bundle();
                bundle.putBinder("android.support.customtabs.extra.SESSION", null);
                intent.putExtras(bundle);
                intent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", true);
                intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
                intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
                intent.setData(uri);
                b0.a_2.a_3.b(this, intent, null);
            } catch (ActivityNotFoundException e) {}
        }
    }
    final class LinkResultCallback extends z7.b_2 implements y7.c_2 {
        @Override
        public Object b(
                final Object p1_d, final Object p2_t) {
            LinkResult p1 = (LinkResult)p1_d;
            Throwable p2 = (Throwable)p2_t;

            if (p2 != null) {
                Log.e("ContentValues", "카카오링크 보내기 실패", p2);
            } else if (p1 != null) {
                Log.d("ContentValues", "카카오링크 보내기 성공 " + p1.b());
                // On success the returned intent is started to open KakaoTalk.
                MainActivity.this.startActivity(p1.b());

                Log.w("ContentValues", "Warning Msg: " + p1.c());
                Log.w("ContentValues", "Argument Msg: " + p1.a());
            }
            return s7.i_2.a;
        }

        LinkResultCallback() {
            super(2);
        }
    }
    // Falls back to the Kakao account login unless the user cancelled
    final class KakaoTalkLoginCallback extends z7.b_2 implements y7.c_2 {
        private final y7.c_2 accountCallback;

        @Override
        public Object b(Object p1_t, Object p2_t) {
            OAuthToken p1 = (OAuthToken)p1_t;
            Throwable p2 = (Throwable)p2_t;

            if (p2 != null) {
                Log.e("ContentValues", "카카오톡으로 로그인 실패", p2);
                if(p2 instanceof ClientError && ((ClientError) p2).a() == ClientErrorCause.Cancelled) {
                } else {
                    z6.b_2.b(z6.b_2.a(), MainActivity.this,
                                  null, null, null,
                                  null, accountCallback, 30);}
            } else if (p1 != null) {
                Log.i("ContentValues", "카카오톡으로 로그인 성공 " + p1.a());
            }
            return s7.i_2.a;
        }
        KakaoTalkLoginCallback(y7.c_2 accountCallback) {
            super(2);
            this.accountCallback = accountCallback;
        }
    }
    final class KakaoLoginCallback extends z7.b_2 implements y7.c_2 {
        @Override
        public Object b(Object p1_t, Object p2_t) {
            OAuthToken p1 = (OAuthToken)p1_t;
            Throwable p2 = (Throwable)p2_t;

            if (p2 != null) {
                Log.e("ContentValues", "로그인 실패", p2);
            } else if (p1 != null) {
                Log.i("ContentValues", "로그인 성공 " + p1.a());
                MainActivity.this.sendKakaoLink();
            }
            return s7.i_2.a;
        }
        KakaoLoginCallback() {
            super(2);
        }
    }
    final class KakaoAccountLoginCallback extends z7.b_2 implements y7.c_2 {
        @Override
        public Object b(Object p1_t, Object p2_t) {
            OAuthToken p1 = (OAuthToken)p1_t;
            Throwable p2 = (Throwable)p2_t;

            if (p2 != null) {
                Log.e("ContentValues", "카카오계정으로 로그인 실패", p2);
            } else if (p1 != null) {
                Log.i("ContentValues", "카카오계정으로 로그인 성공 " + p1.a());
                MainActivity.this.sendKakaoLink();
            }
            return s7.i_2.a;
        }
        KakaoAccountLoginCallback() {
            super(2);
        }
    }
    // Kakaolink - 2 login kakao
    public final void loginKakao() {
        z6.b_2.c(z6.b_2.a(), this, 0, null, null, new KakaoLoginCallback(), 14);
        final KakaoAccountLoginCallback accountCallback = new KakaoAccountLoginCallback();

        // 카카오톡 설치 여부 확인
        if (s6.f_2.d().e(this)) {
            // 카카오톡으로 로그인
            z6.b_2.c(z6.b_2.a(), this, 0, null, null, new KakaoTalkLoginCallback(accountCallback), 14);
        } else {
            // 카카오계정으로 로그인
            z6.b_2.b(z6.b_2.a(), this, null, null, null, null, accountCallback, 30);
        }
    }

    public final void preloadInterstitialAd() {
        String adUnitId = getResources().getString(R.string.ad_inter);
        d_2.a_2 requestBuilder = new d_2.a_2();
        // Load failure clears the preloaded ad so a stale one is never shown.
        a3.a_2.a(this, adUnitId, new d_2(requestBuilder), new a3.b_2() {
            @Override
            public void a(s2.i_2 loadError) {
                MainActivity.this.preloadedInterstitialAd = null;
            }

            @Override
            public void b(Object ad) {
                a3.a_2 loadedAd = (a3.a_2) ad;
                Log.d("ContentValues", "Ad was loaded.");
                MainActivity.this.preloadedInterstitialAd = loadedAd;
            }
        });
    }

    /**
     * Finishes the activity only on the positive button; the negative button only logs.
     */
    public final void showExitDialog() {
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(this);
        String title_no = getResources().getString(R.string.app_name);
        AlertController.b_2 params = builder.a;
        params.e = title_no;
        params.c = R.mipmap.ic_myicon;
        params.g = "정말 종료하시겠습니까?";
        String positive = "네";
        DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
                return;}};
        params.h = positive;
        params.i = listener1;
        String negative = "아니오";
        params.j = negative;
        params.k = new ExitCancelListener();
        builder.a().show();
    }

    @Override
    public void onBackPressed() {
        // Without an open WebView, back closes the activity at once.
        if (!isWebViewOpened) {
            finish();
            return;
        }
        String ad1_url = String.valueOf(webView.getUrl());
        String myUrl01 = getResources().getString(R.string.my_url);
        // On the home url, back asks before exiting rather than navigating.
        if (ad1_url.equals(myUrl01)) {
            showExitDialog();
        } else {
              if(webView.canGoBack()) {
                  webView.goBack();
              } else if(ad1_url.equals(myUrl01)) {
              showExitDialog();
            } else {
            // With no history and not on home, back returns to the home url.
            webView.loadUrl(getResources().getString(R.string.my_url));
         }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String new_url_ = String.valueOf(intent==null?null:intent.getStringExtra("url"));
        String myUrl = getResources().getString(R.string.my_url);
        // A missing url extra becomes "null", fails the prefix test and resets targetUrl to
        // my_url.
        if (new_url_.length() > 0 && c8.h_2.q(String.valueOf(new_url_), myUrl, false, 2)) {
            this.targetUrl = new_url_;
        } else {
            this.targetUrl = myUrl;
        }
    }
}
