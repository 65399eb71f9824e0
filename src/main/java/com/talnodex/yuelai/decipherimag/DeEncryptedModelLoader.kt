package com.talnodex.yuelai.decipherimag

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import java.io.InputStream

/**
 * Glide loader EncryptedSrcDataBean -> InputStream through DeEncryptedImageFetcher; the cache key
 * is the url, so memory, disk and cache-only lookups (GlideDeleUti) find the same entry.
 */
class DeEncryptedModelLoader : ModelLoader<EncryptedSrcDataBean, InputStream> {

    override fun buildLoadData(
        model: EncryptedSrcDataBean, width: Int, height: Int, options: Options
    ): ModelLoader.LoadData<InputStream> {
        return ModelLoader.LoadData(ObjectKey(model.url ?: ""), DeEncryptedImageFetcher(model))
    }

    override fun handles(model: EncryptedSrcDataBean): Boolean {
        return true
    }

    class Factory : ModelLoaderFactory<EncryptedSrcDataBean, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<EncryptedSrcDataBean, InputStream> {
            return DeEncryptedModelLoader()
        }

        override fun teardown() {
        }
    }
}
