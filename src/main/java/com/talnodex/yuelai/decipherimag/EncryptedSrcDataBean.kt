package com.talnodex.yuelai.decipherimag

/**
 * Glide model for an image that may need the site's headers and decryption
 * (see DeEncryptedImageFetcher). Equal urls are equal models, so Glide's caches match them.
 */
data class EncryptedSrcDataBean(val url: String?)
