/*
 * Fetches web pages for a configured book source and pulls book data out of them with CSS-selector
 * rules held in a WebsiteRuleBean. Each page is loaded through setHttpHeader, which uses the
 * shared OkHttp client, decodes GBK when any header value mentions gbk, parses the result with
 * Jsoup, and fetches again with Jsoup when the body is empty and the rule matches nothing. The
 * search methods build the search address, visit each result's detail page, check or clean its
 * title, and fill a BookBean through getOneWebData, which uses getContentByRule and getImgByRule.
 * getManyWebDataByRule also checks QUtils.searchBool for each result and posts every book it finds
 * to the handler registered as "http_search". Most failures are logged and give empty strings,
 * empty documents or partial lists.
 */
package com.talnodex.yuelai.utils

import android.os.Bundle
import android.os.Message
import android.util.Log

import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.EpisodeBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.ui.activity.DemoThread

import java.net.URL
import java.net.URLEncoder
import java.util.Date
import java.util.Locale

import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

/**
 * 网络书源数据处理
 */
class WebDataUtils {
    companion object {

        /**
         * Fills bookBean in place from the first search result whose cleaned title equals name
         * exactly. Nothing is returned, so callers must read fields such as chapter_list_url to
         * learn whether a match was found.
         */
        fun getWebDataByRule(bean: WebsiteRuleBean, name:String, bookBean: BookBean){
            var search_name = name
            // Only the exact lowercase value "gbk" causes percent-encoding. Any other charset
            // inserts the raw name.
            if (bean.charset == "gbk"){
                search_name = URLEncoder.encode(name,"GBK")
            }

            val web_url = bean.url + bean.search_uri + bean.search_parameter.replace("%t",search_name)//搜索地址
            Logger.i("web_search","搜索：$web_url")
            try {
                // title_rule is the fallback rule here, so the Jsoup retry inside setHttpHeader
                // runs only when the body is empty and title_rule matches nothing.
                var doc = setHttpHeader(web_url,bean.header!!, bean.title_rule)//获取搜索结果页面的数据内容
                var elms = doc.select(bean.list_rules)//获取数据列表
                for (i in elms.indices){//循环数据列表
                    //相对地址时补全为完整地址
                    val href = elms[i].select(bean.title_url_rule).attr("href")
                    val chapter_list_url = siteUrl(bean.url, href)
                    // This field is set for every result that is visited. After the loop it holds
                    // the matching href, or the href of the last result tried when none matched.
                    if (bean.content_url_rule != ""){
                        bookBean.web_add_url = href
                    }
                    val doc = setHttpHeader(chapter_list_url,bean.header!!, bean.title_rule)
                    // With type 1, the alt attribute is read first and the element text is used
                    // when alt is empty.
                    val book_name = getContentByRule(doc,bean.title_rule, type = 1)//名字
                    if (QUtils.removeStringByRule(book_name) == name){
                        bookBean.chapter_list_url = chapter_list_url
                        getOneWebData(bookBean,bean,doc)//获取此条数据
                        // Only the first match is used. Later results are never fetched.
                        break
                    }
                }
                // No list items at all is taken to mean the search address already returned a book
                // page.
                if (elms.size == 0){//如果返回的页面已经是书籍的相关页面，就不需要再次查看
                    if (web_url != ""){//如果搜索地址为空就无需处理
                        var doc2 = doc
                        // The search page is fetched again only when the first fetch parsed to an
                        // empty document.
                        if (doc.toString() == ""){
                            doc2 = setHttpHeader(web_url,bean.header!!, bean.title_rule)//获取搜索结果页面的数据内容
                        }
                        val book_name = getContentByRule(doc2,bean.title_rule, type = 1)//名字
                        if (QUtils.removeStringByRule(book_name) == name){
                            bookBean.chapter_list_url = web_url
                            getOneWebData(bookBean,bean,doc2)//获取此条数据
                        }
                    }
                }
            }catch (e:Exception){
                // Any exception, including a null header hitting !!, ends the search here and
                // leaves bookBean partly filled.
                Logger.i("getWebDataByRule","获取网络数据异常$e")
            }
        }

        /**
         * Returns one EpisodeBean per element matching chapter_list_rule, in page order. The name
         * comes from the chapter_url_rule text and the url is the raw href, which is not resolved
         * against the site.
         */
        fun getEpisodeData(url: String, rule: WebsiteRuleBean): MutableList<EpisodeBean>{
            val list: MutableList<EpisodeBean> = ArrayList()//将获取到的数据放入该数组中返回
            try {
                val doc = setHttpHeader(url,rule.header!!, rule.chapter_list_rule)//获取搜索结果页面的数据内容
                val elms = doc.select(rule.chapter_list_rule)//获取数据列表
                for (i in elms.indices){
                    val book_data = EpisodeBean()
                    book_data.name = getContentByRule(elms[i],rule.chapter_url_rule)//名字
                    book_data.url = elms[i].select(rule.chapter_url_rule).attr("href")
                    list.add(book_data)
                }
            }catch (e:Exception){
                // The exception is not logged. Episodes collected before the failure are still
                // returned.
                Logger.i("getEpisodeData","获取影视集数异常")
            }
            return list
        }

        /**
         * Returns every result whose detail page has a non-empty title, and posts each one to the
         * UI while searching. cover is passed on to getOneWebData.
         */
        fun getManyWebDataByRule(bean: WebsiteRuleBean, name:String, cover:Boolean = true): MutableList<BookBean> {
            var search_name = name
            var web_url = ""
            val list: MutableList<BookBean> = ArrayList()//将获取到的数据放入该数组中返回
            if (bean.charset == "gbk"){
                // Only "gbk" reaches this branch, so c is always "GBK".
                val c = bean.charset.uppercase()
                search_name = URLEncoder.encode(name,c)
            }

            web_url = bean.url + bean.search_uri + bean.search_parameter.replace("%t",search_name)//搜索地址
            Logger.i("WebSearchActivity","搜索：$web_url")
            val time1 = Date().time
            var doc : Elements
            try {
                Logger.i("WebSearchActivity","第一条数据请求时间：${Date().time}")
                // list_rules serves both as the fallback rule for the fetch and as the selector
                // for the result items.
                doc = setHttpHeader(web_url,bean.header!!, bean.list_rules).select(bean.list_rules)//获取数据列表
                Logger.i("WebSearchActivity","第一条数据请求返回时间：${Date().time}")
                Logger.i("WebSearchActivity","${bean.name}请求返回获取时间："+(Date().time-time1))
            }catch (e:Exception){
                // If the search page itself fails, an empty list is returned and no message is
                // posted.
                return list
            }
            for (i in doc.indices){
                try {
                    val time2 = Date().time
                    Logger.i("WebSearchActivity: ","搜索状态：${QUtils.searchBool}")
                    // Once searchBool turns false, the remaining items are skipped without any
                    // requests, but the loop still runs to the end.
                    if (QUtils.searchBool){//如果网络书源搜索还处于运行状态，才继续执行
                        val bookData = BookBean()
                        var doc2 : Document//获取详情页面的数据内容
                        var chapter_list_url = doc[i].select(bean.title_url_rule).attr("href")
                        if (chapter_list_url != ""){
                            chapter_list_url = siteUrl(bean.url, chapter_list_url)
                            doc2 = setHttpHeader(chapter_list_url,bean.header!!, bean.title_rule)
                            val name = getContentByRule(doc2,bean.title_rule)//名字
                            if (name != ""){//没有内容的页面不显示到列表中
                                Logger.i("WebSearchActivity","地址：$chapter_list_url")
                                //过滤掉书名里面的广告
                                bookData.name = QUtils.removeStringByRule(name)
                                bookData.web_url = bean.url//地址
                                if (bean.content_url_rule != ""){
                                    // Unlike chapter_list_url, this stores the raw href without
                                    // resolving it.
                                    bookData.web_add_url = doc[i].select(bean.title_url_rule).attr("href")//内容地址
                                }
                                bookData.web_id = bean.id//书源规则id
                                bookData.book_source = bean.name//书源名称
                                getOneWebData(bookData,bean,doc2,cover)//获取此条数据详细信息
                                Logger.i("WebSearchActivity","第${i}条数据拿到时间：${Date().time}")
                                Logger.i("WebSearchActivity","${bean.name}第${i}条-----------------解析后获取时间："+(Date().time-time2))
                                Logger.i("WebSearchActivity","${bean.name}第${i}条-----------------请求开始到解析后获取时间："+(Date().time-time1))
                                val bundle = Bundle()
                                // The BookBean is serialized into the Bundle under the key "data".
                                bundle.putSerializable("data", bookData)//写传输内容
                                val msg = Message.obtain()//建立消息对象
                                msg.what = 3001
                                msg.data = bundle
                                // If no "http_search" handler is registered, !! throws. The catch
                                // below then stops the loop, but books already added are still
                                // returned.
                                QUtils.handlers["http_search"]!!.sendMessage(msg)//发送消息
                                list.add(bookData)
                            }
                        }
                    }
                }catch (e:Exception){
                    // An exception on any single result stops processing of all remaining results.
                    break
                }
            }
            return list
        }

        /**
         * Reads each optional field from the detail page. A rule that is empty gives "" through
         * getContentByRule.
         */
        fun getOneWebData(bookBean: BookBean, bean: WebsiteRuleBean, doc: Document, cover:Boolean=true){
            bookBean.author = getContentByRule(doc,bean.author_rule)//作者
            bookBean.classify = getContentByRule(doc,bean.title_type_rule)//分类
            try {
                // A failure while reading the image is caught here, so the later fields are still
                // filled and book_img keeps its previous value.
                bookBean.book_img = getImgByRule(doc,bean.pic_rule,bean.url)//书籍封面
            }catch (e:Exception){
                Logger.i("getOneWebData","获取图片信息异常$e")
            }
            bookBean.describe = getContentByRule(doc,bean.intro_rule)
            // HTML tags are removed only after the raw text or HTML has been read.
            bookBean.describe = FontUtils.delHTMLTag(bookBean.describe)
            bookBean.book_state = getContentByRule(doc,bean.state_rule)
            bookBean.new_chapter = getContentByRule(doc,bean.new_chapter_rule)
            // When cover is false, the chapter-list fallback is skipped and new_chapter can stay
            // empty.
            if (bookBean.new_chapter == "" && cover){//需要时才通过章节列表获取最新章节
                val elms = doc.select(bean.chapter_list_rule)//获取数据列表
                if (elms.size > 0){
                    // The last chapter in the list is taken as the newest. For a list of 120
                    // chapters, that is index 119.
                    bookBean.new_chapter = elms[elms.size-1].select(bean.chapter_url_rule).text()//取章节列表最后一条作为最新章节
                }
            }
            bookBean.newest_time = getContentByRule(doc,bean.update_time_rule)
        }

        //相对地址补全为书源的完整地址，协议相对地址补上书源的协议，其他网站的完整地址不变
        private fun siteUrl(site: String, href: String): String =
            if (href.startsWith("//")) site.substringBefore("//") + href
            else if (!href.startsWith("http")) site + href
            else href

        /**
         * Text extraction with three modes. type 0 reads the text, type 1 reads alt and falls back
         * to text, and type 2 reads inner HTML cut with QUtils.cutOutStringByRule at "<i>" and
         * falls back to text. Jsoup text() joins the text of all matched elements with spaces,
         * while attr() returns the value from the first element that has that attribute.
         */
        fun getContentByRule(element: Element, rule:String,type:Int = 0):String{
            var content = ""
            if (rule == ""){
                return content
            }
            // Selectors for meta tags read the content attribute and never fall back to text.
            if (rule.contains("meta[")){
                content = element.select(rule).attr("content").toString()
                Logger.i("getContent",content.toString())
            }else{
                if (type == 1){
                    content = element.select(rule).attr("alt").toString()
                }else if (type == 2){
                    content = element.select(rule).html().toString()
                    if (content != ""){
                        content = QUtils.cutOutStringByRule(content,"<i>")
                    }
                }
                if (content == ""){
                    content = element.select(rule).text().toString()
                }
                Logger.i("getContent",content.toString())
            }
            return content
        }

        /**
         * Tries data-src, then src, then a url(...) inside the style attribute, and then makes the
         * result absolute against weburl.
         */
        fun getImgByRule(element: Element, rule:String,weburl:String):String{
            var content = ""
            if (rule == ""){
                return content
            }
            if (rule.contains("meta[")){
                content = element.select(rule).attr("content").toString()
            }else{
                content = element.select(rule).attr("data-src").toString()
                if (content == ""){
                    content = element.select(rule).attr("src").toString()
                }
            }
            if (content == ""){
                val style_url = element.select(rule).attr("style").toString()
                content = getStyleImg(style_url,"url(",".jpg")
            }
            Log.e("TAG","getImgByRule: "+!content.contains("http"))
            Log.e("TAG","getImgByRule: "+!content.contains("https"))
            // Any value that contains "http" anywhere is kept as it is.
            if (!content.contains("http") && !content.contains("https")){
                // A value shorter than two characters, including empty, makes substring throw.
                // getOneWebData catches this and leaves book_img unchanged.
                val type = content.substring(0,2)
                content = if(type.contains("//")){
                    "http:$content"
                }else{
                    "$weburl$content"
                }
            }
            return content
        }

        //从style属性中截取图片地址
        fun getStyleImg(style_url:String,start:String,end:String):String{
            if (style_url == ""){
                return ""
            }
            // For example, with style "background:url(/p/a.jpg)", start "url(" and end ".jpg", the
            // result is "/p/a.jpg". lastIndexOf means the last ".jpg" in the string sets the end.
            val startIndex = style_url.indexOf(start)
            val endIndex = style_url.lastIndexOf(end)
            if (endIndex < 0){//不是该后缀的图片时截到 url( 的右括号为止
                // For example, "url(/p/a.png)" gives "/p/a.png", cut at the first ")" after
                // "url(".
                return style_url.substring(startIndex+start.length,style_url.indexOf(")",startIndex))
            }
            return style_url.substring(startIndex+start.length,endIndex+end.length)
        }

        /**
         * Returns data-hreflink when it is present and href otherwise. The value is raw and is not
         * resolved against a site address.
         */
        fun getComicImg(element: Element, rule:String):String{
            var content = ""
            if (rule == ""){
                return content
            }
            content = element.select(rule).attr("data-hreflink").toString()
            if (content == ""){
                content = element.select(rule).attr("href").toString()
            }
            return content
        }

        //按目录分页规则取后续目录页，合并进第一页的 body 后返回
        fun getBookDirDocument(doc: Document, pageRun: String, page: String, header: Map<String, String>?): Document {
            // pageRun 为下一页链接的选择器，page 为该链接的文字(空则不比对)
            if (pageRun == "") {
                // With no pagination selector, the first page is returned unchanged.
                return doc
            }
            var current = doc
            // A document parsed from a plain string has an empty location. In that case the first
            // link resolves only if it is absolute, and after that base is the address that was
            // actually fetched.
            var base = doc.location()
            // The first page is marked as visited from the start, so a link back to it ends the
            // loop.
            val visited = mutableSetOf(base)
            try {
                while (true) {
                    // Only the first element matching pageRun is followed.
                    val next = current.select(pageRun).first() ?: break
                    if (page != "" && next.text() != page) {
                        break
                    }
                    val href = next.attr("href")
                    val nextUrl = if (base == "") next.absUrl("href") else URL(URL(base), href).toString()
                    // 没有地址或回到已取过的页时结束
                    if (nextUrl == "" || !visited.add(nextUrl)) {
                        break
                    }
                    // When a fetch fails, setHttpHeader returns an empty document. The next select
                    // then finds no link and the loop ends.
                    current = setHttpHeader(nextUrl, header ?: mapOf())
                    base = nextUrl
                    // Each later page's body is appended to the first document, so the doc passed
                    // in is changed and becomes the merged result.
                    doc.body().append(current.body().html())
                }
            } catch (e: Exception) {
                // Errors such as a malformed URL stop the paging, and the pages appended so far
                // are kept.
                Logger.i("getBookDirDocument", "目录分页异常: $e")
            }
            return doc
        }

        /**
         * One client for every request, so its connection pool is shared. Each request is built
         * anew, with only its own address and headers.
         */
        val okHttpClient = OkHttpClient()

        //获取网页内容并解析为Document
        fun setHttpHeader(url:String, headers: Map<String, String>,rule:String=""): Document {
            // Never throws. An empty url or any failure gives an empty Document.
            var doc = Document("")
            try {
                if (url == ""){
                    return doc
                }
                // Only the header values are checked, not the keys. Any value containing "gbk"
                // switches decoding to DemoThread.GbkToUtf8 on the raw bytes.
                var gbk = 0
                for ((key, value) in headers) {
                    if (value.contains("gbk")){
                        gbk = 1
                    }
                }
                var request = Request.Builder().url(url).build()//如果请求头为空，就不初始化header
                if (headers.isNotEmpty()){
                    request = Request.Builder().url(url).headers(headers.toHeaders()).build()
                }
                // execute() is a blocking call, so this must run off Android's main thread.
                val response: Response = okHttpClient.newCall(request).execute()
                var html = ""
                if (gbk == 1){
                    html = DemoThread.GbkToUtf8(response.body!!.bytes())
                }else{
                    // OkHttp's string() decodes with the charset from Content-Type and uses UTF-8
                    // when none is given.
                    html = response.body!!.string()
                }
                response.body!!.close()
                doc = Jsoup.parse(html)
                if (rule != ""){
                    // The Jsoup re-fetch happens only when the body is empty and the rule matches
                    // nothing. A non-empty page that misses the rule is kept.
                    if (doc.body().html() == "" && doc.select(rule).size == 0){
                        if (headers.isNotEmpty()){
                            // Jsoup sends its own request here. Any exception it throws is caught
                            // below like the others.
                            doc = Jsoup.connect(url).headers(headers).get()
                        }else{
                            doc = Jsoup.connect(url).get()
                        }
                    }
                }
            }catch (e: Exception){
                Logger.i("setHttpHeader",url+"请求异常: $e")
                doc = Document("")
            }
            return doc
        }

        /**
         * Runs the same request, GBK decoding and Jsoup fallback steps as setHttpHeader, and also
         * returns an empty Document on an empty url or any failure.
         */
        fun setHttpHeader2(url:String, headers: Map<String, String>,rule:String="",ruleexclude:String=""): Document {
            var doc = Document("")
            try {
                if (url == ""){
                    return doc
                }
                var gbk = 0
                for ((key, value) in headers) {
                    if (value.contains("gbk")){
                        gbk = 1
                    }
                }
                var request = Request.Builder().url(url).build()//如果请求头为空，就不初始化header
                if (headers.isNotEmpty()){
                    request = Request.Builder().url(url).headers(headers.toHeaders()).build()
                }
                val response: Response = okHttpClient.newCall(request).execute()
                var html = ""
                if (gbk == 1){
                    html = DemoThread.GbkToUtf8(response.body!!.bytes())
                }else{
                    html = response.body!!.string()
                }
                response.body!!.close()
                doc = Jsoup.parse(html)
                if (rule != ""){
                    if (doc.body().html() == "" && doc.select(rule).size == 0){
                        if (headers.isNotEmpty()){
                            doc = Jsoup.connect(url).headers(headers).get()
                        }else{
                            doc = Jsoup.connect(url).get()
                        }
                    }
                }
            }catch (e: Exception){
                Logger.i("setHttpHeader",url+"请求异常: $e")
                doc = Document("")
            }
            return doc
        }
    }
}
