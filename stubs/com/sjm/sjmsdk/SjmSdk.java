// Stand-in for the SJM ad SDK (vendor AAR com.sjm.sjmsdk, not served here): entry point only.
// No ad network is contacted; every ad in com.sjm.sjmsdk.ad answers "no ad" unless a test sets testFill.
package com.sjm.sjmsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class SjmSdk {
    /** Test hook only: when a test sets it, ads load, show and grant their reward. Nothing in main sets it. */
    public static boolean testFill = false;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private SjmSdk() {
    }

    public static void init(Context context, String appId) {
    }

    /** Listener calls are posted to the main looper, as an SDK answers after its request. */
    public static void post(Runnable r) {
        MAIN.post(r);
    }
}
