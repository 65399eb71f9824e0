/*
 * Adapts the reactive ServiceApi endpoints to callbacks: each override sends a request built from
 * the caller's map, runs it on the RxJava IO scheduler, and hands the reply to a ResponseCallBack
 * on the Android main thread. Replies wrapped in ResultBean go through deal, which calls success
 * only for code 1 and otherwise calls fail. Before failing, deal stores any advert text in
 * QUtils.advt and, for code -1, messages the Handler registered under "main". renew alone expects
 * a bare RenewBean and goes through deal_me instead. Both helpers call RClient.close after the
 * callback, so every reply or error ends with that call once the callback has returned.
 */
package com.talnodex.yuelai.net

import android.os.Handler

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
import com.talnodex.yuelai.utils.QUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Keeps no fields of its own; the shared state it touches is RClient, QUtils.advt and
 * QUtils.handlers, so any instance behaves the same as any other and calls made through it are not
 * tied to it.
 */
class ServiceImpl : ServiceInf {
    /**
     * Turns one ResultBean into one callback. Code 1 calls success with data, any other code calls
     * fail with msg, and a null bean calls fail with a fixed text. For example, code 0 with msg
     * "x" reaches fail("x") and nothing else, while code -1 with msg "x" first posts message 1004
     * and then reaches fail("x"). The callback always runs before RClient.close.
     */
    private fun <T> deal(resultBean: ResultBean<T>?, responseCallBack: ResponseCallBack<in T>) {
        if (resultBean != null) {
            // Only the exact value 1 counts as success; 0, -1, -100 and every other code fall to
            // the else branch.
            if (resultBean.code == 1) {
                // data is handed over as parsed, with no check here, so success receives whatever
                // the reply carried in that field.
                responseCallBack.success(resultBean.data)
            } else {
                // Runs before the handler message and before fail, so code in fail or in the 1004
                // handler already sees the new QUtils.advt. When advert has no characters, the
                // earlier QUtils.advt value is kept rather than cleared.
                if (!resultBean.advert.equals("") || resultBean.advert.length > 0) {
                    QUtils.advt = resultBean.advert
                }
                // code -1 is forwarded to the main screen's handler as message 1004
                if (resultBean.code == -1 && QUtils.handlers["main"] != null) {
                    (QUtils.handlers["main"] as Handler).sendEmptyMessage(1004)
                }
                // sendEmptyMessage only queues the message. If that Handler is bound to the main
                // looper, message 1004 is handled after this fail and RClient.close have returned,
                // because this code is already running on the main thread.
                responseCallBack.fail(resultBean.msg)
            }
        } else {
            // RxJava 3 never emits null, and the error consumers always build a bean, so no
            // subscriber in this class reaches this branch; only a direct call with null does.
            responseCallBack.fail("请检查网络")
        }
        // Reached on every branch, but only after the callback returns, so a callback that throws
        // leaves this call unmade.
        RClient.close()
    }

    /**
     * Handles replies that are not wrapped in ResultBean. No code is checked, so any non-null
     * object counts as success. Only renew uses it, and both of renew's consumers pass a non-null
     * RenewBean, so renew's callback always reaches success.
     */
    private fun <T : Any> deal_me(resultBean: T?, responseCallBack: ResponseCallBack<in T>) {
        if (resultBean != null) {
            responseCallBack.success(resultBean)
        } else {
            responseCallBack.fail("fail")
        }
        // Same close as in deal, also made only after the callback returns.
        RClient.close()
    }

    /**
     * Success carries a BaseBean of BookBean. Because of the `in` variance on the callback, a
     * wider callback such as ResponseCallBack<Any> can be passed here too.
     */
    override fun getComicCases(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in BaseBean<BookBean>>
    ) {
        // The !! throws NullPointerException on the calling thread if getService returns null,
        // before anything subscribes, so neither callback nor RClient.close runs. subscribeOn
        // moves the request onto the IO scheduler, and observeOn brings both consumers back to the
        // Android main thread, so callbacks may update views directly.
        RClient.getService(ServiceApi::class.java)!!.getComicCases(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<BaseBean<BookBean>>> {
                // The Disposable returned by subscribe is not kept, so nothing here can cancel the
                // request; the callback fires whenever the reply arrives, even if the caller's
                // screen has gone by then.
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                // Transport and parsing errors are wrapped as code -100 with the throwable's
                // message, or the throwable itself when it has none. Because -100 is neither 1 nor
                // -1, they reach fail with that message and never notify the main handler. Every
                // other ResultBean endpoint below maps errors the same way.
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Same path as getComicCases, but success carries a single AnalysisBean rather than a BaseBean
     * wrapper.
     */
    override fun getInitUrl(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in AnalysisBean>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getInitUrl(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<AnalysisBean>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Differs from most methods in two ways: the service comes from RClient.getService2, and the
     * caller's map is sent as given, without RequestBean wrapping, so whatever RequestBean.getMap
     * would produce is not applied to this request.
     */
    override fun getAnalysisData(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in AnalysisBean>
    ) {
        // Keep this on getService2; switching it to getService would send the request through the
        // object that getService returns instead.
        RClient.getService2(ServiceApi::class.java)!!.getAnalysisData(map).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<AnalysisBean>> {
                // Despite the different client, the reply still goes through deal, so code 1, code
                // -1, advert and error handling match the other endpoints.
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Success carries a ModuleSwitchBean. On any code other than 1 the callback gets only msg,
     * with no switch values at all.
     */
    override fun getInitOpen(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in ModuleSwitchBean>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getInitOpen(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<ModuleSwitchBean>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Shares the BaseBean of BookBean reply type with getComicCases, getBookReco, getBookCases,
     * getBookRead, getComicRead and getVideoReco, so one callback type can serve all seven.
     */
    override fun getComicReco(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in BaseBean<BookBean>>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getComicReco(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<BaseBean<BookBean>>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Replies with one ComicBean, not a BaseBean. On a code other than 1 the callback receives no
     * bean, only msg.
     */
    override fun getComicAdd(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in ComicBean>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getComicAdd(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<ComicBean>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Same reply type and path as getComicAdd; only the ServiceApi method called differs, so a
     * callback written for one also fits the other.
     */
    override fun getComicDel(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in ComicBean>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getComicDel(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<ComicBean>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Book counterpart of getComicReco, with the same reply type and the same wrapped map.
     */
    override fun getBookReco(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in BaseBean<BookBean>>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getBookReco(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<BaseBean<BookBean>>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Reply is a BaseBean of FontsBean. As with every ResultBean method here, a transport error
     * and a server refusal both arrive as fail(String), and callers can tell them apart only by
     * the message text.
     */
    override fun getBookFonts(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in BaseBean<FontsBean>>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getBookFonts(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<BaseBean<FontsBean>>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Success carries one InviteFriendBean; the map is wrapped by RequestBean as usual.
     */
    override fun getUserShare(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in InviteFriendBean>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getUserShare(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<InviteFriendBean>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Reply type BaseBean of WebsiteRuleBean is shared with getVideoRule and getComicRule, which
     * differ only in the ServiceApi method they call.
     */
    override fun getWebRule(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in BaseBean<WebsiteRuleBean>>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getWebRule(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<BaseBean<WebsiteRuleBean>>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * BaseBean of WebSiteBean, the same reply type as getVideoWeb and getComicWeb.
     */
    override fun getBookWeb(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in BaseBean<WebSiteBean>>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getBookWeb(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<BaseBean<WebSiteBean>>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Same path and reply type as getComicCases, calling the book endpoint instead.
     */
    override fun getBookCases(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in BaseBean<BookBean>>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getBookCases(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<BaseBean<BookBean>>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Same BaseBean of BookBean reply as getComicRead, calling the book endpoint instead.
     */
    override fun getBookRead(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in BaseBean<BookBean>>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getBookRead(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<BaseBean<BookBean>>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Single BookBean reply, mirroring getComicAdd and getVideoAdd.
     */
    override fun getBookAdd(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in BookBean>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getBookAdd(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<BookBean>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Shares getBookAdd's reply type; a code -1 reply here posts message 1004 just as any other
     * endpoint's would.
     */
    override fun getBookDel(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in BookBean>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getBookDel(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<BookBean>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Success carries a User, the same type returned by login, userInfo, userPass and
     * userRegister.
     */
    override fun updateEmail(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in User>
    ) {
        RClient.getService(ServiceApi::class.java)!!.updateEmail(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<User>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Reply is a BaseBean of FeedbackBean, while feedbackShow and addFeedback each reply with one
     * FeedbackBean.
     */
    override fun selectFeedback(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in BaseBean<FeedbackBean>>
    ) {
        RClient.getService(ServiceApi::class.java)!!.selectFeedback(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<BaseBean<FeedbackBean>>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Single FeedbackBean reply; the map goes through RequestBean like most calls.
     */
    override fun feedbackShow(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in FeedbackBean>
    ) {
        RClient.getService(ServiceApi::class.java)!!.feedbackShow(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<FeedbackBean>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Same reply type as feedbackShow. Since errors fail through deal, a failed submission reaches
     * fail with the throwable's message, never success.
     */
    override fun addFeedback(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in FeedbackBean>
    ) {
        RClient.getService(ServiceApi::class.java)!!.addFeedback(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<FeedbackBean>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Unlike the others, this expects a bare RenewBean with no code or msg wrapper, and sends the
     * map as given without RequestBean. Errors never reach fail: the error consumer hands a newly
     * built RenewBean to deal_me, so the callback gets success with that object's default field
     * values and never sees the throwable.
     */
    override fun renew(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in RenewBean>
    ) {
        // Uses getService, not getService2; as elsewhere, the Disposable is dropped and the !!
        // throws before subscribing if the service is null.
        RClient.getService(ServiceApi::class.java)!!.renew(map).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<RenewBean> {
                // deal_me checks only for null, so any parsed RenewBean counts as success,
                // whatever its fields hold.
                this@ServiceImpl.deal_me(it, responseCallBack)
            }, Consumer<Throwable> {
                // Callers can tell this case from a real reply only by the fields that RenewBean()
                // leaves at their defaults.
                this@ServiceImpl.deal_me(RenewBean(), responseCallBack)
            })
    }

    /**
     * Sends the map unwrapped, like getAnalysisData and renew, but through getService and with a
     * ResultBean reply, so deal's code rules apply; success carries an InitBean.
     */
    override fun init(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in InitBean>
    ) {
        RClient.getService(ServiceApi::class.java)!!.init(map).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<InitBean>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * User reply; the credentials in the map are wrapped by RequestBean before sending, as in the
     * other user calls.
     */
    override fun login(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in User>
    ) {
        RClient.getService(ServiceApi::class.java)!!.login(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<User>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Same User reply and path as login, calling the userInfo endpoint.
     */
    override fun userInfo(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in User>
    ) {
        RClient.getService(ServiceApi::class.java)!!.userInfo(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<User>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Same User reply and path as login, calling the userPass endpoint.
     */
    override fun userPass(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in User>
    ) {
        RClient.getService(ServiceApi::class.java)!!.userPass(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<User>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Success carries an EmailKeyDataBean, not a User, although it sits among the user calls.
     */
    override fun userPassCode(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in EmailKeyDataBean>
    ) {
        RClient.getService(ServiceApi::class.java)!!.userPassCode(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<EmailKeyDataBean>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * The response type is Any, so a successful reply may carry null or any shape of data.
     * Callers should act on success or fail, not on the value.
     */
    override fun userPassEdit(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in Any>
    ) {
        RClient.getService(ServiceApi::class.java)!!.userPassEdit(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<Any>> {
                // Success still needs code 1 from the server, even though the type of data is left
                // open.
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * User reply, like login; the caller's map is wrapped by RequestBean.
     */
    override fun userRegister(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in User>
    ) {
        RClient.getService(ServiceApi::class.java)!!.userRegister(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<User>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Success carries an AgreementBean; the map is wrapped, unlike init.
     */
    override fun appInit(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in AgreementBean>
    ) {
        RClient.getService(ServiceApi::class.java)!!.appInit(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<AgreementBean>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Success carries an ApiStateBean. A code -1 reply here also posts message 1004 to the main
     * handler before fail.
     */
    override fun getApiState(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in ApiStateBean>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getApiState(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<ApiStateBean>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * url is passed to the ServiceApi method as its own argument, not put into the wrapped map;
     * the map is still wrapped by RequestBean.
     */
    override fun getSukumanChapterUrl(
        url: String,
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in SukumanChapterBean.ChapterListData>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getSukumanChapterUrl(url, RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<SukumanChapterBean.ChapterListData>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Uses getService2 like getAnalysisData but, unlike it, wraps the map with RequestBean;
     * success carries a BaseBean of EpisodeBean.
     */
    override fun getVideoList(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in BaseBean<EpisodeBean>>
    ) {
        RClient.getService2(ServiceApi::class.java)!!.getVideoList(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<BaseBean<EpisodeBean>>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * BaseBean of WebSiteBean reply, shared with getBookWeb and getComicWeb.
     */
    override fun getVideoWeb(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in BaseBean<WebSiteBean>>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getVideoWeb(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<BaseBean<WebSiteBean>>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Same reply type as getWebRule and getComicRule, calling the video endpoint.
     */
    override fun getVideoRule(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in BaseBean<WebsiteRuleBean>>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getVideoRule(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<BaseBean<WebsiteRuleBean>>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * BaseBean of VideoBean reply, shared only with getVideoRead.
     */
    override fun getVideoCases(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in BaseBean<VideoBean>>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getVideoCases(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<BaseBean<VideoBean>>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Same reply type and path as getVideoCases, calling the getVideoRead endpoint.
     */
    override fun getVideoRead(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in BaseBean<VideoBean>>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getVideoRead(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<BaseBean<VideoBean>>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Single VideoBean reply, mirroring getBookAdd and getComicAdd.
     */
    override fun getVideoAdd(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in VideoBean>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getVideoAdd(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<VideoBean>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Same reply type as getVideoAdd; only the ServiceApi method differs.
     */
    override fun getVideoDel(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in VideoBean>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getVideoDel(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<VideoBean>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Despite the video name, success carries a BaseBean of BookBean, not VideoBean, so a callback
     * typed for VideoBean does not fit; it shares its type with the book and comic recommendation
     * calls.
     */
    override fun getVideoReco(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in BaseBean<BookBean>>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getVideoReco(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<BaseBean<BookBean>>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * BaseBean of WebSiteBean reply, the comic counterpart of getBookWeb and getVideoWeb.
     */
    override fun getComicWeb(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in BaseBean<WebSiteBean>>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getComicWeb(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<BaseBean<WebSiteBean>>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Same BaseBean of BookBean reply as getBookRead, calling the comic endpoint instead.
     */
    override fun getComicRead(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in BaseBean<BookBean>>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getComicRead(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<BaseBean<BookBean>>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }

    /**
     * Comic counterpart of getWebRule and getVideoRule, with the same reply type and the same
     * error mapping through deal.
     */
    override fun getComicRule(
        map: Map<String, Any?>,
        responseCallBack: ResponseCallBack<in BaseBean<WebsiteRuleBean>>
    ) {
        RClient.getService(ServiceApi::class.java)!!.getComicRule(RequestBean(map).getMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultBean<BaseBean<WebsiteRuleBean>>> {
                this@ServiceImpl.deal(it, responseCallBack)
            }, Consumer<Throwable> {
                this@ServiceImpl.deal(
                    ResultBean(-100, it.message ?: it.toString()),
                    responseCallBack
                )
            })
    }
}
