package com.belrivio.bibles;

import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Button;

import ads.NativeAdLoadedListener;

import app.listeners.AdLoadCallback;
import app.listeners.ExitAppClickListener;
import app.listeners.FinishClickListener;

import com.google.android.gms.common.internal.d_2;

import f.h_2;

import java.util.Objects;

import x3.aq;
import x3.fl;
import x3.fn;
import x3.gn;
import x3.hy;
import x3.lk;
import x3.nk;
import x3.pk;
import x3.rj;
import x3.xm;
import x3.yj;
import x3.ym;
import x3.zv;

import z2.r0_2;

public final class AdmobMiddleActivity extends h_2 {

    public static final int ZERO = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_admob_middle);

        // Setup ADMOB
        d_2.i(this, "context cannot be null");
        nk clientFactory = pk.f.b;
        zv adapterCreator = new zv();
        // Throws before the builder is created if the client factory is null.
        Objects.requireNonNull(clientFactory);
        fl adLoaderBuilder = (fl)new lk(clientFactory, this, "", adapterCreator).d(this, false);

        final NativeAdLoadedListener nativeAdListener = new NativeAdLoadedListener(this);
        // Each step catches its own RemoteException and only logs it, so a failure while adding
        // the listener, callback or options still lets the remaining steps and the button setup
        // run.
        try {
            adLoaderBuilder.B0(new hy(nativeAdListener));
        } catch (RemoteException e) {
            r0_2.j("Failed to add google native ad listener", e);
        }

        AdLoadCallback adLoadCallback = new AdLoadCallback();
        try {
            adLoaderBuilder.m3(new rj(adLoadCallback));
        } catch (RemoteException e2) {
            r0_2.j("Failed to set AdListener.", e2);
        }

        try {
            adLoaderBuilder.q1(new aq(4, false, -1, false, 1, null, false, 0));
        } catch (RemoteException e3) {
            r0_2.j("Failed to specify native ad options", e3);
        }

        // builder starts as null, but both the try and the catch assign it, so it is never null
        // when the ad is requested below.
        s2.c_2 builder = null;
        try {
            builder = new s2.c_2(this, adLoaderBuilder.a(), yj.a);
        } catch (RemoteException e4) {
            r0_2.g("Failed to build AdLoader.", e4);
            // If building throws, a loader made from fn and gn is used instead, so the screen
            // still opens and the later load call has a target.
            fn fallbackLoader = new fn(new gn());
            builder = new s2.c_2(this, fallbackLoader, yj.a);
        }

        // Register the test device before requesting the ad
        xm adRequest = new xm();
        adRequest.d.add("YOUR_TEST_DEVICE_ID");
        ym admobAdRequest = new ym(adRequest);
        // A failed load is only logged; the buttons below are still wired.
        try {
            builder.c.Y0(builder.a.a(builder.b, admobAdRequest));
        } catch (RemoteException e5) {
            r0_2.g("Failed to load ad.", e5);
        }

        // Setup cancel button
        ((Button) findViewById(R.id.button_cancel)).setOnClickListener(new FinishClickListener(this));

        ((Button) findViewById(R.id.button_ok)).setOnClickListener(new ExitAppClickListener(this));
    }

}
