/*
 * Collects the url of chapter index and the current site rule's next-page and url-replace rules,
 * then passes them with the given attribute and selector to getReadImg. The resulting urls are
 * posted to myHandler as a ShowChapterImagesTask.
 */
package com.talnodex.yuelai.comic.ui

class ReadChapterImagesTask(
    val activity: ComicReadActivity,
    val getimattr: String,
    val index: Int,
    val getimgRule: String,
    val toIndex: Int,
    val topY: Int,
) :Runnable{
    override fun run() {
        val chapterUrl = activity.mChapterData!![index].chapter_url
        val comicNameNextRule = activity.mWebRule!!.comic_name_next_rule
        val comicContentNextRule = activity.mWebRule!!.comic_content_next_rule
        val replaceUrlRule = activity.mWebRule!!.comic_replacedurl_rule
        val replaceImgRule = activity.mWebRule!!.comic_replaceurl_rule
        val pics = activity.getReadImg(
            getimattr,
            chapterUrl,
            getimgRule,
            comicNameNextRule,
            comicContentNextRule,
            replaceUrlRule,
            replaceImgRule
        )
        // toIndex, topY and index reach showImages through this task, carried by
        // ShowChapterImagesTask.
        activity.myHandler.post(ShowChapterImagesTask(this,pics))


    }
}
