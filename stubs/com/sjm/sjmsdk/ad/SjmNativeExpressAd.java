// Stand-in for com.sjm.sjmsdk.ad.SjmNativeExpressAd (SJM ad SDK, not served here).
// loadAd answers onSjmAdError (no ad) and adds nothing to the container; with SjmSdk.testFill
// (set by a test) it reports loaded and shown.
package com.sjm.sjmsdk.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.sjm.sjmsdk.SjmSdk;

public class SjmNativeExpressAd {
    private final SjmNativeExpressAdListener listener;

    public SjmNativeExpressAd(Activity activity, String posId, SjmNativeExpressAdListener listener, ViewGroup container) {
        this.listener = listener;
    }

    public void setSize(SjmSize size) {
    }

    public void loadAd() {
        SjmSdk.post(() -> {
            if (SjmSdk.testFill) {
                listener.onSjmAdLoaded();
                listener.onSjmAdShow();
            } else {
                listener.onSjmAdError(SjmAdError.noAd());
            }
        });
    }
}
