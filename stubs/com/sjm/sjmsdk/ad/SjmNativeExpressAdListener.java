// Stand-in for com.sjm.sjmsdk.ad.SjmNativeExpressAdListener (SJM ad SDK, not served here).
package com.sjm.sjmsdk.ad;

public interface SjmNativeExpressAdListener {
    void onSjmAdLoaded();

    void onSjmAdError(SjmAdError error);

    void onSjmAdClosed();

    void onSjmAdClicked();

    void onSjmAdShow();
}
