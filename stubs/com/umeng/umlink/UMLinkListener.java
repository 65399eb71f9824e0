// Stand-in for com.umeng.umlink.UMLinkListener (UMeng U-Link SDK, not served here).
// Java, so Kotlin implementers may declare the parameters nullable or not.
package com.umeng.umlink;

import android.net.Uri;

import java.util.HashMap;

public interface UMLinkListener {
    void onLink(String path, HashMap<String, String> queryParams);

    void onInstall(HashMap<String, String> installParams, Uri uri);

    void onError(String error);
}
