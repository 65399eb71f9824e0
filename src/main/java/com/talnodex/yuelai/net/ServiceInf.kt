/*
 * Declares callback counterparts of the ServiceApi endpoints. Each method takes the query map
 * (plus a URL for getSukumanChapterUrl) and a ResponseCallBack, and returns Unit. Results
 * therefore reach the caller only through the callback, and when and on which thread that happens
 * is left to the implementing class.
 */
package com.talnodex.yuelai.net

import com.talnodex.yuelai.bean.AgreementBean
import com.talnodex.yuelai.bean.AnalysisBean
import com.talnodex.yuelai.bean.ApiStateBean
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.ComicBean
import com.talnodex.yuelai.bean.EmailKeyDataBean
import com.talnodex.yuelai.bean.EpisodeBean
import com.talnodex.yuelai.bean.FeedbackBean
import com.talnodex.yuelai.bean.FontsBean
import com.talnodex.yuelai.bean.InitBean
import com.talnodex.yuelai.bean.InviteFriendBean
import com.talnodex.yuelai.bean.ModuleSwitchBean
import com.talnodex.yuelai.bean.RenewBean
import com.talnodex.yuelai.bean.SukumanChapterBean
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.bean.VideoBean
import com.talnodex.yuelai.bean.WebSiteBean
import com.talnodex.yuelai.bean.WebsiteRuleBean

/**
 * Callback form of ServiceApi, with one method for each endpoint under the same name. Each
 * callback is typed with the payload inside ResultBean of the matching ServiceApi call, not with
 * ResultBean itself. The exception is renew, whose endpoint is unwrapped, so it receives RenewBean
 * whole. Map values are Any?; Retrofit still refuses a null query value at run time.
 */
interface ServiceInf {

    //启动
    fun init(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in InitBean>)

    /**
     * The in projection also accepts a callback typed for a supertype of the payload. For example,
     * a ResponseCallBack<Any> fits here as well as a ResponseCallBack<ModuleSwitchBean>, while a
     * callback for an unrelated bean does not compile.
     */
    fun getInitOpen(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in ModuleSwitchBean>)

    /**
     * Kotlin's read-only Map is covariant in its values, so a Map<String, String> can be passed
     * where Map<String, Any?> is declared.
     */
    fun appInit(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in AgreementBean>)

    /**
     * Same payload type as getAnalysisData, so one ResponseCallBack<AnalysisBean> instance can be
     * given to both.
     */
    fun getInitUrl(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in AnalysisBean>)

    //用户
    fun userRegister(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in User>)

    fun login(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in User>)

    fun userInfo(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in User>)

    fun userPass(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in User>)

    fun userPassCode(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in EmailKeyDataBean>)

    /**
     * Any has no non-null supertype, so the only non-null callback type accepted is
     * ResponseCallBack<Any>, and the payload must be cast before use.
     */
    fun userPassEdit(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in Any>)

    fun getUserShare(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in InviteFriendBean>)

    fun updateEmail(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in User>)

    //小说
    fun getBookCases(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in BaseBean<BookBean>>)

    /**
     * getWebRule, getComicRule and getVideoRule share the BaseBean<WebsiteRuleBean> callback type,
     * so one callback instance can serve all three.
     */
    fun getWebRule(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in BaseBean<WebsiteRuleBean>>)

    fun getBookWeb(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in BaseBean<WebSiteBean>>)

    fun getBookAdd(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in BookBean>)

    fun getBookDel(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in BookBean>)

    fun getBookRead(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in BaseBean<BookBean>>)

    fun getBookReco(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in BaseBean<BookBean>>)

    fun getBookFonts(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in BaseBean<FontsBean>>)

    //反馈
    fun addFeedback(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in FeedbackBean>)

    fun feedbackShow(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in FeedbackBean>)

    fun selectFeedback(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in BaseBean<FeedbackBean>>)

    //漫画

    fun getComicCases(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in BaseBean<BookBean>>)

    fun getComicRule(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in BaseBean<WebsiteRuleBean>>)

    fun getComicWeb(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in BaseBean<WebSiteBean>>)

    /**
     * getComicAdd and getComicDel deliver ComicBean, while the other comic calls deliver
     * BaseBean<BookBean>, so code handling every comic call needs callbacks of both types.
     */
    fun getComicAdd(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in ComicBean>)

    fun getComicRead(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in BaseBean<BookBean>>)

    fun getComicReco(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in BaseBean<BookBean>>)

    fun getComicDel(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in ComicBean>)

    fun getSukumanChapterUrl(url: String, map: Map<String, Any?>, responseCallBack: ResponseCallBack<in SukumanChapterBean.ChapterListData>)

    //视频
    fun getVideoCases(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in BaseBean<VideoBean>>)

    fun getVideoRule(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in BaseBean<WebsiteRuleBean>>)

    fun getVideoWeb(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in BaseBean<WebSiteBean>>)

    fun getVideoAdd(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in VideoBean>)

    fun getVideoRead(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in BaseBean<VideoBean>>)

    /**
     * The only method in this interface whose callback receives EpisodeBean.
     */
    fun getVideoList(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in BaseBean<EpisodeBean>>)

    /**
     * Takes the same callback type as getBookReco and getComicReco, not one for VideoBean.
     */
    fun getVideoReco(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in BaseBean<BookBean>>)

    fun getVideoDel(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in VideoBean>)
    //续费
    fun renew(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in RenewBean>)
    //api状态
    fun getApiState(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in ApiStateBean>)

    /**
     * Most matching ServiceApi methods take Map<String, Any>, so a map passed on from here must
     * first be narrowed to non-null values. getAnalysisData, init and renew accept Any? on both
     * sides.
     */
    fun getAnalysisData(map: Map<String, Any?>, responseCallBack: ResponseCallBack<in AnalysisBean>)
}
