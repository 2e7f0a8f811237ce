package com.google.android.gms.ads.mediation;

import androidx.annotation.RecentlyNonNull;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface b_2<MediationAdT, MediationAdCallbackT> {

  /**
   * Implementations receive the configuration for one ad load; the type parameters are not used by
   * this method.
   */
  void j(@RecentlyNonNull s2.a_2 mediationAdConfiguration);
}
