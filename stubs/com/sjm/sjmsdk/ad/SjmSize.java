// Stand-in for com.sjm.sjmsdk.ad.SjmSize (SJM ad SDK, not served here): a native ad's width and height in dp.
package com.sjm.sjmsdk.ad;

public class SjmSize {
    private final int width;
    private final int height;

    public SjmSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
