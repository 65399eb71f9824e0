// Stand-in for com.sjm.sjmsdk.ad.SjmInterstitialAdListener (SJM ad SDK, not served here).
package com.sjm.sjmsdk.ad;

public interface SjmInterstitialAdListener {
    void onSjmAdLoaded();

    void onSjmAdError(SjmAdError error);

    void onSjmAdClosed();

    void onSjmAdClicked();

    void onSjmAdShow();
}
