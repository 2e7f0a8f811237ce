package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import javax.annotation.ParametersAreNonnullByDefault;

import x3.aq;

@ParametersAreNonnullByDefault
public class e_2 extends a_2 {
	/**
	 * The extras argument is accepted but not forwarded to the superclass, so it is dropped here.
	 */
	public e_2(Context context, String bidResponse, Bundle waterMark, Bundle creationTimeMs, boolean mediationExtras, Location location, int taggedForChildDirectedTreatment, int i, String str, String requestAgent, aq extras) {
		super(context, bidResponse, waterMark, creationTimeMs, mediationExtras, location, taggedForChildDirectedTreatment, i, str, requestAgent);
	}
}
