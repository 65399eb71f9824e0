// Stand-in for com.umeng.analytics.MobclickAgent (UMeng analytics SDK, not served here): no-op.
package com.umeng.analytics;

public final class MobclickAgent {
    public enum PageMode {
        AUTO
    }

    private MobclickAgent() {
    }

    public static void setPageCollectionMode(PageMode mode) {
    }
}
