// Stand-in for com.sjm.sjmsdk.ad.SjmRewardVideoAdListener (SJM ad SDK, not served here).
package com.sjm.sjmsdk.ad;

public interface SjmRewardVideoAdListener {
    void onSjmAdLoaded(String id);

    void onSjmAdError(SjmAdError error);

    void onSjmAdVideoCached();

    void onSjmAdShow();

    void onSjmAdClick();

    void onSjmAdClose();

    void onSjmAdShowError(SjmAdError error);

    void onSjmAdReward(String id);

    void onSjmAdExpose();

    void onSjmAdVideoComplete();

    void onSjmAdTradeId(String tradeId, String extra, boolean valid);
}
