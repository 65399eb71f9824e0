// Stand-in for com.sjm.sjmsdk.ad.SjmSplashAd (SJM ad SDK, not served here).
// fetchAndShowIn answers onSjmAdError (no ad), so the caller's fallback runs; with SjmSdk.testFill
// (set by a test) it reports loaded, shown and dismissed instead.
package com.sjm.sjmsdk.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.sjm.sjmsdk.SjmSdk;

public class SjmSplashAd {
    private final SjmSplashAdListener listener;

    public SjmSplashAd(Activity activity, SjmSplashAdListener listener, String posId, int timeout) {
        this.listener = listener;
    }

    public void fetchAndShowIn(ViewGroup container) {
        SjmSdk.post(() -> {
            if (SjmSdk.testFill) {
                listener.onSjmAdLoaded();
                listener.onSjmAdShow();
                listener.onSjmAdDismissed();
            } else {
                listener.onSjmAdError(SjmAdError.noAd());
            }
        });
    }
}
