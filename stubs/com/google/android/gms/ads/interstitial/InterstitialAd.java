// Stand-in for Google Mobile Ads' com.google.android.gms.ads.interstitial.InterstitialAd. There is
// no ad service here: load never delivers an ad, so no instance exists and nothing is shown.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Unlike the real SDK, load here never reports a failure either.
 */
public abstract class InterstitialAd {
    /** Loads nothing: the callback never gets an ad. */
    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback loadCallback) {
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
