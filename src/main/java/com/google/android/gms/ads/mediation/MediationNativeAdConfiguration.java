package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import javax.annotation.ParametersAreNonnullByDefault;

import com.google.android.gms.internal.ads.NativeAdOptionsParcel;

/**
 * The default non-null rule covers every parameter here, because none carries its own annotation.
 */
@ParametersAreNonnullByDefault
public class MediationNativeAdConfiguration extends MediationAdConfiguration {
	/**
	 * The nativeAdOptions argument is accepted but not forwarded to the superclass, so it is dropped here.
	 */
	public MediationNativeAdConfiguration(Context context, String bidResponse, Bundle serverParameters, Bundle mediationExtras, boolean isTesting, Location location, int taggedForChildDirectedTreatment, int taggedForUnderAgeTreatment, String maxAdContentRating, String watermark, NativeAdOptionsParcel nativeAdOptions) {
		// Arguments go up in the same order. nativeAdOptions is the last parameter and is not
		// passed on.
		super(context, bidResponse, serverParameters, mediationExtras, isTesting, location, taggedForChildDirectedTreatment, taggedForUnderAgeTreatment, maxAdContentRating, watermark);
	}
}
