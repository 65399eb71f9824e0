package com.talnodex.yuelai.comic.ui

import kotlin.jvm.internal.Ref

class ComicReadActivityGetReadContent2(
    val activity: ComicReadActivity,
    val getimattr:Ref.ObjectRef<String>,
    val index: Int,
    val getimgRule:Ref.ObjectRef<String>,
    val toIndex: Int,
    val topY: Int,
) :Runnable{
    override fun run() {
        val pics = Ref.ObjectRef<MutableList<String>>()
        val getimg = getimattr.element
        val chapterUrl = activity.mChapterData!![index].chapter_url
        val imgReplace = getimgRule.element
        val comicNameNextRule = activity.mWebRule!!.comic_name_next_rule
        val comicContentNextRule = activity.mWebRule!!.comic_content_next_rule
        val replaceUrlRule = activity.mWebRule!!.comic_replacedurl_rule
        val replaceImgRule = activity.mWebRule!!.comic_replaceurl_rule
        pics.element = activity.getReadImg(
            getimg,
            chapterUrl,
            imgReplace,
            comicNameNextRule,
            comicContentNextRule,
            replaceUrlRule,
            replaceImgRule
        ) as MutableList<String>
        activity.myHandler.post(ComicReadActivityGetReadContent21(this,pics))


    }
}
