// Stand-in for com.shuyu.gsyvideoplayer.cache.CacheFactory (GSYVideoPlayer, not served here): keeps the chosen cache class.
package com.shuyu.gsyvideoplayer.cache;

public final class CacheFactory {
    private static Class<?> cacheManager;

    private CacheFactory() {
    }

    public static void setCacheManager(Class<?> manager) {
        cacheManager = manager;
    }
}
