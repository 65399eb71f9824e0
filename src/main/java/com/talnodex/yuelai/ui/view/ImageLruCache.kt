package com.talnodex.yuelai.ui.view

import android.graphics.Bitmap
import android.util.LruCache

/** In-memory cover cache shared by every HeaderImageView: url -> decoded bitmap, an eighth of the heap (sized in KB). */
val lruCache: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
}
