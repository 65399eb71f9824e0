/*
 * Captures List<String> as a runtime Type for Gson's fromJson.
 */
package com.talnodex.yuelai.comic.ui

import com.google.gson.reflect.TypeToken

class ImageListType : TypeToken<List<String>>()
