// Stand-in for com.sjm.sjmsdk.ad.SjmRewardVideoAd (SJM ad SDK, not served here).
// loadAd answers onSjmAdError (no ad) and showAD answers onSjmAdShowError, so no reward is ever
// granted; only with SjmSdk.testFill (set by a test) does it load, show, reward and close.
package com.sjm.sjmsdk.ad;

import android.app.Activity;

import com.sjm.sjmsdk.SjmSdk;

public class SjmRewardVideoAd {
    private final String posId;
    private final SjmRewardVideoAdListener listener;
    private boolean loaded = false;

    public SjmRewardVideoAd(Activity activity, String posId, SjmRewardVideoAdListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAd() {
        SjmSdk.post(() -> {
            if (SjmSdk.testFill) {
                loaded = true;
                listener.onSjmAdLoaded(posId);
            } else {
                listener.onSjmAdError(SjmAdError.noAd());
            }
        });
    }

    public void showAD(Activity activity) {
        final boolean fill = loaded && SjmSdk.testFill;
        loaded = false;
        SjmSdk.post(() -> {
            if (fill) {
                listener.onSjmAdShow();
                listener.onSjmAdReward(posId);
                listener.onSjmAdClose();
            } else {
                listener.onSjmAdShowError(SjmAdError.noAd());
            }
        });
    }
}
