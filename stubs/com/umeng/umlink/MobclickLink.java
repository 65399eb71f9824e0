// Stand-in for com.umeng.umlink.MobclickLink (UMeng U-Link SDK, not served here): no deep link and
// no install parameters are ever reported, so the listener is never called.
package com.umeng.umlink;

import android.content.Context;
import android.net.Uri;

public final class MobclickLink {
    private MobclickLink() {
    }

    public static void handleUMLinkURI(Context context, Uri uri, UMLinkListener listener) {
    }

    public static void getInstallParams(Context context, UMLinkListener listener) {
    }
}
