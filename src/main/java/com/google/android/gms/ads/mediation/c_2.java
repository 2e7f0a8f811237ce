package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class c_2 extends a_2 {
    /**
     * The adFormat argument is accepted but never passed on, so it is not stored by this
     * constructor.
     */
    public c_2(@RecentlyNonNull Context context, @RecentlyNonNull String bidResponse, @RecentlyNonNull Bundle waterMark, @RecentlyNonNull Bundle creationTimeMs, boolean mediationExtras, Location location, int taggedForChildDirectedTreatment, int i, @RecentlyNonNull String str, s2.e_2 adFormat, @RecentlyNonNull String requestAgent) {
        super(context, bidResponse, waterMark, creationTimeMs, mediationExtras, location, taggedForChildDirectedTreatment, i, str, requestAgent);
    }
}
