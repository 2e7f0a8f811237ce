package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.ads.AdSize;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Parameters without an annotation, such as location, still fall under
 * ParametersAreNonnullByDefault.
 */
@ParametersAreNonnullByDefault
public class MediationBannerAdConfiguration extends MediationAdConfiguration {
    /**
     * The adSize argument is accepted but never passed on, so it is not stored by this
     * constructor.
     */
    public MediationBannerAdConfiguration(@RecentlyNonNull Context context, @RecentlyNonNull String bidResponse, @RecentlyNonNull Bundle serverParameters, @RecentlyNonNull Bundle mediationExtras, boolean isTesting, Location location, int taggedForChildDirectedTreatment, int taggedForUnderAgeTreatment, @RecentlyNonNull String maxAdContentRating, AdSize adSize, @RecentlyNonNull String watermark) {
        // Arguments reach the superclass in the same order with adSize left out, so watermark
        // directly follows maxAdContentRating.
        super(context, bidResponse, serverParameters, mediationExtras, isTesting, location, taggedForChildDirectedTreatment, taggedForUnderAgeTreatment, maxAdContentRating, watermark);
    }
}
