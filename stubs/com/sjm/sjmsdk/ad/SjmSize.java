// Stand-in for com.sjm.sjmsdk.ad.SjmSize (SJM ad SDK, not served here): a native ad's width and height in dp.
package com.sjm.sjmsdk.ad;

public class SjmSize {
    public SjmSize(int width, int height) {
    }
}
