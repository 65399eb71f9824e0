/*
 * A Glide bitmap transformation that center-crops to the requested size and then rounds the
 * corners by a pixel radius fixed at construction. equals, hashCode and updateDiskCacheKey all use
 * the same ID, radiusPx and type. This lets Glide's memory and disk caches tell apart transforms
 * with different radii.
 */
package com.talnodex.yuelai.other

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/**
 * Center-crops the image to the target size and rounds its corners; radius is in dp.
 */
class GlideRoundedCornersTransform(context: Context, radius: Float, private val type: CornerType) :
    BitmapTransformation() {

    enum class CornerType {
        ALL
    }

    /**
     * Converts dp to px, rounding half up: 5dp at density 3.0 gives 15 + 0.5 = 15.5, which toInt
     * truncates to 15; 5.5dp gives 17.
     */
    private val radiusPx: Int = (radius * context.resources.displayMetrics.density + 0.5f).toInt()

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight)
        // A zero or negative radius returns the crop with square corners.
        if (radiusPx <= 0) {
            return cropped
        }
        return TransformationUtils.roundedCorners(pool, cropped, radiusPx)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update((ID + radiusPx + type.name).toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean {
        return other is GlideRoundedCornersTransform && other.radiusPx == radiusPx && other.type == type
    }

    override fun hashCode(): Int {
        return ID.hashCode() * 31 + radiusPx * 7 + type.ordinal
    }

    companion object {
        private const val ID = "com.talnodex.yuelai.other.GlideRoundedCornersTransform"
    }
}
