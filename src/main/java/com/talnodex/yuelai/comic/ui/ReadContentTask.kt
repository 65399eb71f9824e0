package com.talnodex.yuelai.comic.ui

import com.talnodex.yuelai.utils.ToastUtils

/**
 * 获取章节图片 (xpath)
 * Runs off the UI thread: scrapes the images of chapter `index` with the site rule (selector and
 * attribute from `chaperoned`, next-page and url-replace rules) and hands them to showImages on
 * the UI thread through ShowImagesTask.
 */
internal class ReadContentTask(
    val activity: ComicReadActivity,
    val toIndex: Int,
    val topY: Int,
    val index: Int,
) : Runnable {
    override fun run() {
        try {
            val webRule = activity.mWebRule!!
            var imgchapterRule = ""
            var imattr = ""
            val chaperoned = webRule.chaperoned
            if (chaperoned != null) {
                for ((key, value) in chaperoned.entries) {
                    imgchapterRule = key
                    imattr = value
                }
            }
            if (imgchapterRule == "") {
                return
            }
            val imgList = activity.getReadImg(
                imattr,
                activity.mChapterData!![index].chapter_url,
                imgchapterRule,
                webRule.comic_name_next_rule,
                webRule.comic_content_next_rule,
                webRule.comic_replacedurl_rule,
                webRule.comic_replaceurl_rule
            )
            activity.myHandler.post(ShowImagesTask(this, imgList))
        } catch (e: Exception) {
            activity.runOnUiThread {
                ToastUtils.showMessage(activity.mActivity, "获取图片异常...")
            }
        }
    }
}
