package com.talnodex.yuelai.ui.activity;

import android.net.Uri;

import com.umeng.umlink.UMLinkListener;

import java.util.HashMap;

/**
 * UMLinkListener with empty callbacks: subclasses override only the ones they need.
 * Java, so that Kotlin subclasses may override with non-null parameter types
 * (MainActivity overrides onLink(String, HashMap<String, String>)).
 */
public class UMLinkAdapter implements UMLinkListener {
    @Override
    public void onLink(String path, HashMap<String, String> query) {
    }

    @Override
    public void onInstall(HashMap<String, String> install, Uri uri) {
    }

    @Override
    public void onError(String error) {
    }
}
