/*
 * Downloads the images of comic chapters in the background. onStartCommand works on a new thread:
 * it reads the book name, site rule id, start chapter and chapter count from the intent, loads the
 * cached book and its chapter list, and passes each chosen chapter to downloadChapter. A chapter
 * whose image list is already stored goes straight to downloadImg. Otherwise getChapterImg gets
 * the list from the site, either through HTML selectors in getReadImg, which follows "next page"
 * links, or through the rule's JavaScript run in a WebView. It then stores the list with
 * addComicImgCache and downloads it.
 */
package com.talnodex.yuelai.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.bean.ComicBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.decipherimag.EncryptedSrcDataBean
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.utils.WebDataUtils
import com.talnodex.yuelai.utils.WebDataUtilsNew
import java.io.File

class ComicDownloadService : Service() {
    /**
     * Counts images finished since the last start command. It is reset on every start and
     * incremented under the service's monitor from Glide callback threads.
     */
    internal var download_img_num = 0

    var mContext: Context? = null
    internal var TAG = "ComicDownloadService"
    /**
     * Id of the last chapter that downloadChapter handled with reading true. It starts at 0. A
     * later start command whose start chapter matches this id skips that chapter and goes on to
     * the chapters after it.
     */
    private var chapterId: Int = 0
    private var now_index: Int = 0
    /**
     * Created while the service is constructed, so posted work runs on that thread. The toast and
     * the WebView are both run through it.
     */
    var myHandler = Handler()

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * All work runs on a new thread so this call returns at once. Exceptions thrown later in
     * threads started by getChapterImg or by Glide callbacks are not caught by the try here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Thread {
            try {
                val chapterId =
                    intent!!.getLongExtra("chapterId", -1).toInt() //起始章节 id，-1 表示从第一章开始
                val downloadCount =
                    intent.getIntExtra("downloadCount", 2)  //需要下载多少章（包含起始章节）
                val mName = intent.getStringExtra("name")!!
//                获取网站规则 id
                val mId = if (intent.getStringExtra("wid") != null) {
                    intent.getStringExtra("wid")!!.toInt()
                } else {
                    intent.getIntExtra("web_id", 0)
                }

                // The name, site id, chapter list and rule are this download's own, and its
                // chapters carry their book id: another download started meanwhile keeps its own.
                val webRule = CatchUtils.getOneRule(mId, "comic")

                Logger.i(TAG, "${mName}  漫画下载中.... ")
                // Resets the counter even if images from an earlier start are still loading.
                download_img_num = 0
                // Must be set before any downloadImg call, which dereferences it with !!.
                mContext = this
//               根据漫画名字查询书籍缓存详情
                val book = SqlDataUtils.selectCacheByName2(mName, 2, mId)

                val chapterList = SqlDataUtils.selectChapterCacheList(book.id.toInt())
                val chapterIterator = chapterList.iterator()
                // Chapters before the start chapter are skipped. With -1 the first chapter is the
                // start. The start chapter and up to downloadCount - 1 following chapters are
                // downloaded, then the loop ends. Example: downloadCount 3 from C5 gives C5, then
                // the inner counter goes 2 → C6, 1 → C7, and 0 breaks. If no chapter matches the
                // id, nothing is downloaded.
                while (chapterIterator.hasNext()) {
                    val result = chapterIterator.next()
                    if (chapterId != -1 && chapterId != result.id.toInt()) {
                        continue
                    }
                    if (this.chapterId != result.id.toInt()) {  //跳过已作为阅读章节下载的章节
                        downloadChapter(result, webRule)
                    }
                    // Shadows the intent count so the inner loop can decrement it.
                    var downloadCount = downloadCount - 1
                    while (chapterIterator.hasNext()) {
                        if (downloadCount-- <= 0) {
                            break
                        }
                        downloadChapter(chapterIterator.next(), webRule, false)
                    }
                    break
                }
            } catch (e: java.lang.Exception) {
                Logger.i(TAG, "缓存异常，请重新缓存$e")
                myHandler.post { ToastUtils.showMessage(this, "缓存异常，请重新缓存") }
            }
        }.start()
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Only chapters with c_state 0 are handled. A stored image list is downloaded directly.
     * Otherwise getChapterImg runs asynchronously, so this method returns before the list is
     * fetched.
     */
    private fun downloadChapter(chapter: Chapter, webRule: WebsiteRuleBean, reading: Boolean = true) {
        Log.e("TAG", "downloadChapter: ${chapter}")
        if (chapter.c_state == 0) {
            Logger.i(TAG, "章节图片列表" + chapter)
            // Only the start chapter records itself in chapterId. The chapters that follow pass
            // false.
            if (reading) {
                this.chapterId = chapter.id.toInt()
            }
            // 数据库查询当前章节图片列表
            val comic = SqlDataUtils.getComicImg(chapter.id.toInt())
            if (comic.image != null && comic.image!!.size > 0) {
                Logger.i(TAG, "图片列表" + comic.image)
                return downloadImg(comic.image!!)
            } else {
                getChapterImg(chapter, webRule)
            }
        }
    }


    //    替换图片地址并去重
    private fun replaceimgurl(
        listimg: MutableList<String>,
        comicreplacedurl: String,
        comic_replaceurl: String
    ): List<String> {
        // Replaces every regex match in each URL with the replacement, then removes duplicates.
        // For example, pattern "img1" with replacement "img2" turns "a/img1/p.jpg" into
        // "a/img2/p.jpg". If either string is empty the result stays the empty list. Callers here
        // invoke it only when both are non-empty.
        var list: List<String> = mutableListOf();
        val pattern = comicreplacedurl.toRegex()
        if (comicreplacedurl != "" && comic_replaceurl != "") {
            list = listimg.map { s -> s.replace(pattern, comic_replaceurl) }

        }


        return list.distinct()
    }

    /*
获取章节图片列表：
当下一页链接的文字等于 comicnextname 时，继续获取下一页的图片。
* */
    internal fun getReadImg(
        imattr: String,
        chapter_url: String,
        imgRule: String,
        comicnextname: String,
        comicnexurl: String,
        comicreplacedurl: String,
        comic_replaceurl: String,
        webRule: WebsiteRuleBean
    ): List<String> {
        // Loads the page with the rule's headers and collects the imattr attribute of every
        // element that matches imgRule. If a next-link selector and its expected text are both set
        // and the link text matches, it recurses into the next page and appends that page's
        // images. Pages chain until a link's text differs.
        var images = mutableListOf<String>()
        val header = webRule.header!!
        var docImg = WebDataUtils.setHttpHeader(chapter_url, header, imgRule)
        val childImg = docImg.select(imgRule)
        var nextUrl = ""
        var nexname = ""
        if (childImg.isNotEmpty()) {
            val l = childImg.size
            for (a in 0 until l) {
                val imgC = childImg[a].attr(imattr)
                // Keeps only non-empty attribute values.
                if (imgC.isNotEmpty() || imgC != "") {
                    images.add(imgC)
                }
            }

        }
        if (comicnexurl != "" && comicnextname != "") {

            nexname = docImg.select(comicnexurl).text()
            nextUrl = docImg.select(comicnexurl).attr("href")
            // An href containing "http" is treated as absolute. Otherwise it is appended to the
            // site base, e.g. webRule.url + "/c/2.html".
            if (!nextUrl.contains("http")) {
                nextUrl = webRule.url + nextUrl
            }
            if (nexname == comicnextname) {
                val resultImgs = getReadImg(
                    imattr,
                    nextUrl,
                    imgRule,
                    comicnextname,
                    comicnexurl,
                    comicreplacedurl,
                    comic_replaceurl,
                    webRule
                )
                images = (images + resultImgs).toMutableList()
            }

            val distinct = images.distinct()
            // When replacement runs, deduplication happens after replacing, so URLs that differ
            // only in the replaced part collapse to one.
            if (comicreplacedurl != "" && comic_replaceurl != "") {

                return replaceimgurl(images, comicreplacedurl, comic_replaceurl)
            }

            return distinct
        }

        // Handles pages without a pagination rule. Replacement and deduplication work as in the
        // branch above.
        if (comicreplacedurl != "" && comic_replaceurl != "") {

            return replaceimgurl(images, comicreplacedurl, comic_replaceurl)
        }

        return images.distinct()


    }

    //    获取章节图片
    private fun getChapterImg(chapter: Chapter, webRule: WebsiteRuleBean) {
        // Chooses the fetch method by chapter_get_typesimg. "xpath" or an empty value uses
        // selectors, and "javascript" uses a WebView. Any other value fetches nothing.
        var getimgRule = ""
        var getimattr = ""

        when (webRule.chapter_get_typesimg) {
            "xpath", "" -> {
//          漫画解析章节图片
                var getimg_rule = webRule.chaperoned
//           遍历
                if (getimg_rule != null) {
                    // Only the last map entry is kept. Its key is the selector and its value is
                    // the image attribute, as the reader reads it.
                    for ((key, value) in getimg_rule) {
                        getimgRule = key
                        getimattr = value
                    }

                }
                // With no rule map, or an empty attribute value, no fetch starts.
                if (getimattr != "") {
                    // The page fetch runs off the caller's thread. Storing and downloading run on
                    // a further thread once the list is ready.
                    Thread {
                        var images = getReadImg(
                            getimattr,
                            chapter.chapter_url,
                            getimgRule,
                            webRule.comic_name_next_rule,
                            webRule.comic_content_next_rule,
                            webRule.comic_replacedurl_rule,
                            webRule.comic_replaceurl_rule,
                            webRule
                        )

                        Thread {
                            addComicImgCache(images, chapter.id.toInt(), chapter.bid)
                            downloadImg(images)
                        }.start()

                    }.start()
                }
            }
            "javascript" -> {

                // The WebView is created through the handler so it runs on the service's
                // construction thread.
                myHandler.post {
                    WebDataUtilsNew.getHttpDomByWebView(
                        this,
                        chapter.chapter_url,
                        object : WebViewClient() {

                            override fun onPageFinished(view: WebView, url: String) {
                                super.onPageFinished(view, url)
                                // The script's result arrives as a JSON string. The literal "null"
                                // means it returned nothing, and then no list is stored.
                                view.evaluateJavascript(
                                    "javascript:" + webRule.js_get_content,
                                    object : ValueCallback<String> {
                                        override fun onReceiveValue(s: String?) {
                                            if (s != "null") {
                                                // Parses the result as a JSON array of image URL
                                                // strings.
                                                val picList = Gson().fromJson<List<String>>(
                                                    s,
                                                    object : TypeToken<List<String>>() {

                                                    }.type
                                                )

                                                var imglist: MutableList<String> = arrayListOf()
                                                for (img in picList) {
                                                    imglist.add(img)
                                                }
                                                // 缓存章节图片列表并下载
                                                Thread {
                                                    addComicImgCache(imglist, chapter.id.toInt(), chapter.bid)
                                                    downloadImg(imglist)
                                                }.start()

                                            }

                                        }
                                    })
                            }
                        })
                }


            }

        }
    }


    /*
缓存图片
*/

    internal fun addComicImgCache(listUrl: List<String>, chapterId: Int, bookId: Int) {
        // Inserts one ComicBean row per URL with a 0-based read_page, then sets the chapter state
        // to the URL count as a string. Example: 3 URLs give pages 0, 1, 2 and state "3".
        Log.e("TAG", "addComicImgCache: " + chapterId + "  ---> " + listUrl)
        var i = 0
        while (i < listUrl.size) {
            val comic = ComicBean()
            comic.mid = bookId
            comic.zid = chapterId

            comic.read_page = i
            comic.comicPic = listUrl.get(i)
            Logger.i("addComicImgCache", "准备插入漫画图片缓存" + comic)
            SqlDataUtils.addComicImg(comic)
            i++
        }
//        将章节状态更新为已缓存的图片数量
        SqlDataUtils.updateComicChapterState(chapterId, listUrl.size.toString())
    }

    //  下载图片文件
    fun downloadImg(listUrl: List<String>) {
        // Starts a Glide file load at original size for every URL, each wrapped in
        // EncryptedSrcDataBean, and returns before any load finishes. Each success marks its URL
        // in the database on a new thread and bumps the counter. Failures only print.
        var i = 0
        while (i < listUrl.size) {
            val url = listUrl[i]
            Glide.with(this.mContext!!).asFile()
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .load(EncryptedSrcDataBean(url))
                .into(object : SimpleTarget<File>() {
                    override fun onResourceReady(
                        resource: File,
                        glideAnimation: Transition<in File>?
                    ) {
                        Thread(Runnable {
                            SqlDataUtils.setComicImgState(url)
                            // Several callback threads can finish at the same time, so the
                            // increment is synchronized.
                            synchronized(this@ComicDownloadService) { download_img_num = download_img_num + 1 }
                            Logger.i(
                                TAG,
                                "当前下载位置：" + download_img_num + "  /   " + (listUrl.size - 1)
                            )
                        }).start()
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)

                        println("请求图片出错-----")
                    }


                })
            i++
        }
    }

    /**
     * Binding is not supported, so the service is used only through start commands.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        Logger.e("service:", "停止服务")
    }

    private val ID = "channel_001"
    private val NAME = "name"
    private var abctest = ""


}
