/*
 * Declares the Retrofit endpoints the app calls. Each is a GET whose query string is built from a
 * map supplied by the caller, and whose decoded response comes back through an RxJava3 Observable.
 * Retrofit builds the implementation from these annotations, so the Retrofit instance needs an
 * RxJava3 call adapter and a converter that can build ResultBean and the other beans. Relative
 * paths resolve against the base URL, while absolute paths and @Url arguments bypass it. Nothing
 * is sent until the Observable is subscribed, and each new subscription sends the request again.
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
import com.talnodex.yuelai.bean.ResultBean
import com.talnodex.yuelai.bean.SukumanChapterBean
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.bean.VideoBean
import com.talnodex.yuelai.bean.WebSiteBean
import com.talnodex.yuelai.bean.WebsiteRuleBean

import io.reactivex.rxjava3.core.Observable

import retrofit2.http.GET
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface ServiceApi {

    //========================== init ===========================
    @GET("init/index")
    fun init(@QueryMap map: Map<String, @JvmSuppressWildcards Any?>): Observable<ResultBean<InitBean>>

    @GET("init/open")
    fun getInitOpen(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<ModuleSwitchBean>>

    @GET("init/txt")
    fun appInit(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<AgreementBean>>

    /**
     * Decodes the same AnalysisBean payload as getAnalysisData, but from a different path, so both
     * results can be handled by the same code.
     */
    @GET("init/jiexi")
    fun getInitUrl(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<AnalysisBean>>

    //========================== user ===========================
    @GET("user/reg")
    fun userRegister(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<User>>

    /**
     * login, userRegister, userInfo, userPass and updateEmail all decode a User payload.
     */
    @GET("user/login")
    fun login(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<User>>

    @GET("user/index")
    fun userInfo(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<User>>

    @GET("user/pass")
    fun userPass(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<User>>

    @GET("user/pass_code")
    fun userPassCode(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<EmailKeyDataBean>>

    /**
     * The payload is typed Any, so no bean class shapes the decoded body, and callers must cast it
     * before reading fields.
     */
    @GET("user/pass_edit")
    fun userPassEdit(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<Any>>

    @GET("user/share")
    fun getUserShare(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<InviteFriendBean>>

    @GET("user/email")
    fun updateEmail(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<User>>

    //========================== book ===========================
    @GET("book/cases")
    fun getBookCases(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<BaseBean<BookBean>>>

    /**
     * The book, comic and vod groups each have a source call that decodes BaseBean of
     * WebsiteRuleBean.
     */
    @GET("book/source")
    fun getWebRule(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<BaseBean<WebsiteRuleBean>>>

    @GET("book/web")
    fun getBookWeb(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<BaseBean<WebSiteBean>>>

    /**
     * add and del decode a single BookBean, while cases, read and reco wrap BookBean in BaseBean.
     */
    @GET("book/add")
    fun getBookAdd(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<BookBean>>

    @GET("book/read")
    fun getBookRead(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<BaseBean<BookBean>>>

    @GET("book/reco")
    fun getBookReco(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<BaseBean<BookBean>>>

    @GET("book/del")
    fun getBookDel(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<BookBean>>

    @GET("book/fonts")
    fun getBookFonts(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<BaseBean<FontsBean>>>

    //========================== feedback ===========================
    @GET("feedback/add")
    fun addFeedback(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<FeedbackBean>>

    @GET("feedback/index")
    fun selectFeedback(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<BaseBean<FeedbackBean>>>

    @GET("feedback/show")
    fun feedbackShow(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<FeedbackBean>>

    //========================== comic ===========================
    @GET("comic/cases")
    fun getComicCases(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<BaseBean<BookBean>>>

    @GET("comic/source")
    fun getComicRule(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<BaseBean<WebsiteRuleBean>>>

    @GET("comic/web")
    fun getComicWeb(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<BaseBean<WebSiteBean>>>

    /**
     * Comic add and del decode ComicBean, but comic cases, read and reco decode BaseBean of
     * BookBean.
     */
    @GET("comic/add")
    fun getComicAdd(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<ComicBean>>

    @GET("comic/read")
    fun getComicRead(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<BaseBean<BookBean>>>

    @GET
    fun getSukumanChapterUrl(@Url url: String, @QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<SukumanChapterBean.ChapterListData>>

    @GET("comic/reco")
    fun getComicReco(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<BaseBean<BookBean>>>

    @GET("comic/del")
    fun getComicDel(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<ComicBean>>

    //========================== video ===========================
    @GET("vod/cases")
    fun getVideoCases(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<BaseBean<VideoBean>>>

    @GET("vod/source")
    fun getVideoRule(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<BaseBean<WebsiteRuleBean>>>

    @GET("vod/web")
    fun getVideoWeb(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<BaseBean<WebSiteBean>>>

    @GET("vod/add")
    fun getVideoAdd(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<VideoBean>>

    @GET("vod/read")
    fun getVideoRead(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<BaseBean<VideoBean>>>

    /**
     * The path has no vod/ prefix, so for a base ending in /api/ it resolves to /api/lists.
     */
    @GET("lists")
    fun getVideoList(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<BaseBean<EpisodeBean>>>

    /**
     * Decodes BaseBean of BookBean, the same payload as book/reco and comic/reco, rather than
     * VideoBean.
     */
    @GET("vod/reco")
    fun getVideoReco(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<BaseBean<BookBean>>>

    @GET("vod/del")
    fun getVideoDel(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<VideoBean>>

    //========================== renew ===========================
    @GET("https://www.api-host.example/renew.php")
    fun renew(@QueryMap map: Map<String, @JvmSuppressWildcards Any?>): Observable<RenewBean>

    //========================== state / analysis ===========================
    @GET("https://www.api-host.example/state.php")
    fun getApiState(@QueryMap map: Map<String, @JvmSuppressWildcards Any>): Observable<ResultBean<ApiStateBean>>

    /**
     * The relative path "." resolves to the base URL itself, so a base ending in /api/ yields
     * /api/?key=value. Values are typed Any?, yet Retrofit throws while building the request if
     * any value is null.
     */
    @GET(".")
    fun getAnalysisData(@QueryMap map: Map<String, @JvmSuppressWildcards Any?>): Observable<ResultBean<AnalysisBean>>

}
