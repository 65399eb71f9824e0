// Stand-in for com.sjm.sjmsdk.ad.SjmInterstitialAd (SJM ad SDK, not served here).
// loadAd answers onSjmAdError (no ad); with SjmSdk.testFill (set by a test) it loads, and showAd shows then closes.
package com.sjm.sjmsdk.ad;

import android.app.Activity;

import com.sjm.sjmsdk.SjmSdk;

public class SjmInterstitialAd {
    private final SjmInterstitialAdListener listener;
    private boolean loaded = false;

    public SjmInterstitialAd(Activity activity, String posId, SjmInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        SjmSdk.post(() -> {
            if (SjmSdk.testFill) {
                loaded = true;
                listener.onSjmAdLoaded();
            } else {
                listener.onSjmAdError(SjmAdError.noAd());
            }
        });
    }

    public void showAd(Activity activity) {
        if (!loaded) {
            return;
        }
        loaded = false;
        SjmSdk.post(() -> {
            listener.onSjmAdShow();
            listener.onSjmAdClosed();
        });
    }
}
