// Stand-in for com.sjm.sjmsdk.ad.SjmAdError (SJM ad SDK, not served here): the error every stand-in ad reports.
package com.sjm.sjmsdk.ad;

public class SjmAdError {
    private final int errorCode;
    private final String errorMsg;

    public SjmAdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /** The answer of every stand-in ad: no ad is available. */
    static SjmAdError noAd() {
        return new SjmAdError(-1, "no ad available");
    }

    @Override
    public String toString() {
        return "SjmAdError(" + errorCode + ", " + errorMsg + ")";
    }
}
