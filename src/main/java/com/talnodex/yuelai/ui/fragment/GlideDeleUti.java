/*
 * Looks up the locally cached file for an image address without downloading it. getCache submits a
 * Glide download-only request restricted to the cache and blocks the calling thread until the
 * request finishes. It then reads the target's private resource field by reflection and returns
 * that value. It returns null when the field is missing or inaccessible, or when the wait is
 * interrupted.
 */
package com.talnodex.yuelai.ui.fragment;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestFutureTarget;
import com.talnodex.yuelai.GlideOptions;
import com.talnodex.yuelai.decipherimag.EncryptedSrcDataBean;

import java.io.File;
import java.lang.reflect.Field;

public class GlideDeleUti {

    public static File getCache(Context context, String img) {
        RequestFutureTarget<File> requestFutureTarget
                = (RequestFutureTarget<File>) Glide.with(context)
                .downloadOnly()
                .load(new EncryptedSrcDataBean(img))
                .apply(new GlideOptions().onlyRetrieveFromCache(true))
                .submit();
        final Class<?> clazz = requestFutureTarget.getClass();
        try {
            // wait() must be called while holding the target's own monitor, otherwise it throws
            // IllegalMonitorStateException.
            synchronized (requestFutureTarget) {
                // wait until the request notifies completion, unless it has already completed
                if (!requestFutureTarget.isDone()) requestFutureTarget.wait();
            }
            // Relies on Glide's RequestFutureTarget declaring a field named resource; if it does
            // not, the method returns null.
            final Field resultField = clazz.getDeclaredField("resource");
            resultField.setAccessible(true);
            return (File) resultField.get(requestFutureTarget);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
