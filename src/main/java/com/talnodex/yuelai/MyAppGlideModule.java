package com.talnodex.yuelai;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.talnodex.yuelai.decipherimag.DeEncryptedModelLoader;
import com.talnodex.yuelai.decipherimag.EncryptedSrcDataBean;

import java.io.InputStream;

/**
 * The app's Glide module: lets Glide load EncryptedSrcDataBean (site headers + image decryption).
 * Glide's annotation processor generates GlideOptions (used by GlideDeleUti) from it.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.prepend(EncryptedSrcDataBean.class, InputStream.class, new DeEncryptedModelLoader.Factory());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
