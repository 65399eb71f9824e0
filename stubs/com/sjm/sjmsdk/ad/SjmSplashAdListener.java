// Stand-in for com.sjm.sjmsdk.ad.SjmSplashAdListener (SJM ad SDK, not served here).
package com.sjm.sjmsdk.ad;

public interface SjmSplashAdListener {
    void onSjmAdError(SjmAdError error);

    void onSjmAdLoaded();

    void onSjmAdShow();

    void onSjmAdClicked();

    void onSjmAdDismissed();

    void onSjmAdTickOver();

    void onSjmAdLoadTimeOut();
}
