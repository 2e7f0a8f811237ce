package com.google.android.gms.ads.mediation;

import androidx.annotation.RecentlyNonNull;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Parameters are non-null by default, so adError must never be null.
 */
@ParametersAreNonnullByDefault
public interface MediationAdLoadCallback<MediationAdT, MediationAdCallbackT> {

  /**
   * Implementations are told why one ad load failed; the type parameters are not used by this
   * method.
   */
  void onFailure(@RecentlyNonNull ads.AdShowError adError);
}
