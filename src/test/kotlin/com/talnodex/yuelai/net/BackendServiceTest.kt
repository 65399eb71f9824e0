package com.talnodex.yuelai.net

import android.app.Activity
import backend.BackendServer
import com.talnodex.yuelai.bean.AgreementBean
import com.talnodex.yuelai.bean.AnalysisBean
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.EmailKeyDataBean
import com.talnodex.yuelai.bean.EpisodeBean
import com.talnodex.yuelai.bean.FeedbackBean
import com.talnodex.yuelai.bean.FontsBean
import com.talnodex.yuelai.bean.InitBean
import com.talnodex.yuelai.bean.InviteFriendBean
import com.talnodex.yuelai.bean.ModuleSwitchBean
import com.talnodex.yuelai.bean.RenewBean
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.bean.VideoBean
import com.talnodex.yuelai.bean.WebSiteBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.net.TestBackend.call
import com.talnodex.yuelai.net.TestBackend.fail
import com.talnodex.yuelai.net.TestBackend.idleUntil
import com.talnodex.yuelai.net.TestBackend.ok
import com.talnodex.yuelai.ui.base.MyApplication
import com.talnodex.yuelai.utils.QUtils
import java.util.Arrays
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendServiceTest {
    private val base get() = TestBackend.base

    @Before
    fun setUp() = TestBackend.point()

    @Test
    fun initCallsGiveTheConfigTheSwitchesTheAgreementAndTheParseAddress() {
        val init = ok(call<InitBean> { s, cb -> s.init(RequestBean().getMap(), cb) })
        assertEquals(listOf(1, 1, 1, 0), init.open!!.let { listOf(it.book, it.comic, it.vod, it.music) })
        assertEquals("$base/parse", init.open!!.request_url)
        assertEquals(0, init.updateBean!!.isUpdate)
        assertEquals(0, init.adsList!!.incentive!!.type)
        assertEquals("$base/parse", ok(call<ModuleSwitchBean> { s, cb -> s.getInitOpen(emptyMap(), cb) }).request_url)
        assertTrue(ok(call<AgreementBean> { s, cb -> s.appInit(emptyMap(), cb) }).privacy.isNotEmpty())
        assertTrue(ok(call<AnalysisBean> { s, cb -> s.getInitUrl(emptyMap(), cb) }).url.startsWith("$base/parse/"))
    }

    @Test
    fun userCallsRegisterLogInByTokenAndChangeThePasswordWithTheMailedCode() {
        val name = "reader" + System.nanoTime()
        val reg = ok(call<User> { s, cb -> s.userRegister(mapOf("username" to name, "password" to "pw1"), cb) })
        assertEquals("该账号已注册", fail(call<User> { s, cb -> s.userRegister(mapOf("username" to name, "password" to "x"), cb) }))
        assertEquals("密码错误", fail(call<User> { s, cb -> s.login(mapOf("username" to name, "password" to "pw9"), cb) }))
        val user = ok(call<User> { s, cb -> s.login(mapOf("username" to name, "password" to "pw1"), cb) })
        assertEquals(reg.uid, user.uid)
        assertTrue(user.token.isNotEmpty() && user.token != reg.token)

        QUtils.setUser(user)
        assertEquals(listOf(user.uid, 0), ok(call<User> { s, cb -> s.userInfo(emptyMap(), cb) }).let { listOf(it.uid, it.vip) })
        BackendServer.setVip(user.uid)
        assertEquals(1, ok(call<User> { s, cb -> s.userInfo(emptyMap(), cb) }).vip)
        assertTrue(ok(call<InviteFriendBean> { s, cb -> s.getUserShare(emptyMap(), cb) }).shareUrl.endsWith("uid=${user.uid}"))

        val email = "$name@mail.test"
        ok(call<User> { s, cb -> s.updateEmail(mapOf("email" to email), cb) })
        val key = ok(call<EmailKeyDataBean> { s, cb -> s.userPassCode(mapOf("email" to email), cb) }).key
        val edit = mapOf("key" to key, "password" to "pw2")
        assertEquals("验证码错误", fail(call<Any> { s, cb -> s.userPassEdit(edit + ("code" to "x"), cb) }))
        ok(call<Any> { s, cb -> s.userPassEdit(edit + ("code" to BackendServer.codeSentTo(email)!!), cb) })

        QUtils.setUser(User())
        assertEquals("请先登录", fail(call<User> { s, cb -> s.userInfo(emptyMap(), cb) }))
        ok(call<User> { s, cb -> s.login(mapOf("username" to name, "password" to "pw2"), cb) })
        val key2 = ok(call<EmailKeyDataBean> { s, cb -> s.userPassCode(mapOf("email" to email), cb) }).key
        val code = BackendServer.codeSentTo(email)!!
        val back = ok(call<User> { s, cb -> s.userPass(mapOf("email" to email, "key" to key2, "code" to code, "password" to "pw3"), cb) })
        assertEquals(user.uid, back.uid)
        ok(call<User> { s, cb -> s.login(mapOf("username" to name, "password" to "pw3"), cb) })
    }

    private class Kind(
        val key: String,
        val source: (ServiceImpl, Map<String, Any?>, ResponseCallBack<BaseBean<WebsiteRuleBean>>) -> Unit,
        val web: (ServiceImpl, Map<String, Any?>, ResponseCallBack<BaseBean<WebSiteBean>>) -> Unit,
        val reco: (ServiceImpl, Map<String, Any?>, ResponseCallBack<BaseBean<Any>>) -> Unit,
        val add: (ServiceImpl, Map<String, Any?>, ResponseCallBack<Any>) -> Unit,
        val cases: (ServiceImpl, Map<String, Any?>, ResponseCallBack<BaseBean<Any>>) -> Unit,
        val read: (ServiceImpl, Map<String, Any?>, ResponseCallBack<BaseBean<Any>>) -> Unit,
        val del: (ServiceImpl, Map<String, Any?>, ResponseCallBack<Any>) -> Unit
    )

    private fun names(list: BaseBean<Any>) = list.list!!.map { if (it is VideoBean) it.vod_name else (it as BookBean).name }

    @Test
    fun shelfCallsOfEachTypeKeepTheUsersShelfAndRecordsAndListRulesSitesAndRecommendations() {
        TestBackend.newUser()
        val kinds = listOf(
            Kind("book", ServiceImpl::getWebRule, ServiceImpl::getBookWeb, ServiceImpl::getBookReco, ServiceImpl::getBookAdd,
                ServiceImpl::getBookCases, ServiceImpl::getBookRead, ServiceImpl::getBookDel),
            Kind("comic", ServiceImpl::getComicRule, ServiceImpl::getComicWeb, ServiceImpl::getComicReco, ServiceImpl::getComicAdd,
                ServiceImpl::getComicCases, ServiceImpl::getComicRead, ServiceImpl::getComicDel),
            Kind("vod", ServiceImpl::getVideoRule, ServiceImpl::getVideoWeb, ServiceImpl::getVideoReco, ServiceImpl::getVideoAdd,
                ServiceImpl::getVideoCases, ServiceImpl::getVideoRead, ServiceImpl::getVideoDel)
        )
        for (k in kinds) {
            val rules = ok(call<BaseBean<WebsiteRuleBean>> { s, cb -> k.source(s, emptyMap(), cb) }).list!!
            assertTrue(k.key, rules.isNotEmpty() && rules.all { it.url.startsWith(base) })
            val sites = ok(call<BaseBean<WebSiteBean>> { s, cb -> k.web(s, emptyMap(), cb) }).list!!
            assertEquals(rules.map { it.id }, sites.map { it.webId })

            val reco = names(ok(call<BaseBean<Any>> { s, cb -> k.reco(s, mapOf("size" to 2), cb) }))
            assertEquals(k.key, 2, reco.size)
            val shelf = reco + "自定义"
            for (n in shelf) {
                ok(call<Any> { s, cb -> k.add(s, mapOf("type" to "cases", "web_id" to rules[0].id, "${k.key}_name" to n, "chapter_name" to ""), cb) })
            }
            assertEquals(shelf.reversed(), names(ok(call<BaseBean<Any>> { s, cb -> k.cases(s, emptyMap(), cb) })))
            assertTrue(names(ok(call<BaseBean<Any>> { s, cb -> k.reco(s, mapOf("size" to 2), cb) })).none { it in shelf })

            // as ShelfMangerActivity sends it: name=["A", "B"]
            val del = mapOf("type" to "cases", "name" to Arrays.toString(reco.map { "\"" + it + "\"" }.toTypedArray()))
            ok(call<Any> { s, cb -> k.del(s, del, cb) })
            assertEquals(listOf("自定义"), names(ok(call<BaseBean<Any>> { s, cb -> k.cases(s, emptyMap(), cb) })))

            ok(call<Any> { s, cb -> k.add(s, mapOf("type" to "read", "${k.key}_name" to reco[0], "chapter_name" to "第1章", "chapter_xid" to 0), cb) })
            assertEquals(listOf(reco[0]), names(ok(call<BaseBean<Any>> { s, cb -> k.read(s, emptyMap(), cb) })))
        }
    }

    @Test
    fun fontsCallListsTheReaderFonts() {
        val fonts = ok(call<BaseBean<FontsBean>> { s, cb -> s.getBookFonts(emptyMap(), cb) }).list!!
        assertTrue(fonts.isNotEmpty() && fonts.all { it.name != "" && (it.url == "" || it.url.startsWith(base)) })
    }

    @Test
    fun feedbackIsAddedListedAndShownOnlyToItsWriter() {
        TestBackend.newUser()
        assertEquals("请输入反馈内容", fail(call<FeedbackBean> { s, cb -> s.addFeedback(mapOf("content" to " "), cb) }))
        val added = ok(call<FeedbackBean> { s, cb -> s.addFeedback(mapOf("content" to "章节加载太慢"), cb) })
        assertEquals(listOf(added.id), ok(call<BaseBean<FeedbackBean>> { s, cb -> s.selectFeedback(emptyMap(), cb) }).list!!.map { it.id })
        assertEquals("章节加载太慢", ok(call<FeedbackBean> { s, cb -> s.feedbackShow(mapOf("id" to added.id), cb) }).content)
        QUtils.setUser(User())
        assertEquals("反馈不存在", fail(call<FeedbackBean> { s, cb -> s.feedbackShow(mapOf("id" to added.id), cb) }))
    }

    @Test
    fun episodeListAndAnalysisGoToTheRequestUrlHostThatInitNames() {
        QUtils.setMModuleSwitch(ok(call<InitBean> { s, cb -> s.init(RequestBean().getMap(), cb) }).open)
        val title = ok(call<BaseBean<BookBean>> { s, cb -> s.getVideoReco(mapOf("size" to 1), cb) }).list!![0].name
        val episodes = ok(call<BaseBean<EpisodeBean>> { s, cb -> s.getVideoList(mapOf("name" to title), cb) }).list!!
        assertTrue(episodes.isNotEmpty())
        val parsed = ok(call<AnalysisBean> { s, cb -> s.getAnalysisData(mapOf("url" to episodes[0].url), cb) })
        assertEquals("$title ${episodes[0].name}", parsed.name)
        assertEquals("没有找到该影片", fail(call<BaseBean<EpisodeBean>> { s, cb -> s.getVideoList(mapOf("name" to "不存在"), cb) }))
    }

    @Test
    fun checkApiStateSwitchesToTheBackupHostWhenThePrimaryIsDown() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        try {
            RClient.API_HOST_BEIYONG_SWITCH = true
            MyApplication.instance.checkApiState(act)
            idleUntil { !RClient.API_HOST_BEIYONG_SWITCH }

            BackendServer.setPrimaryDown(true)
            assertTrue(fail(call<InitBean> { s, cb -> s.init(RequestBean().getMap(), cb) }).contains("503"))
            MyApplication.instance.checkApiState(act)
            idleUntil { RClient.API_HOST_BEIYONG_SWITCH }
            ok(call<InitBean> { s, cb -> s.init(RequestBean().getMap(), cb) })
        } finally {
            BackendServer.setPrimaryDown(false)
            RClient.API_HOST_BEIYONG_SWITCH = false
        }
    }

    @Test
    fun renewOffersANewerReleaseToMyApplicationWhichStoresItInQUtils() {
        assertNull(ok(call<RenewBean> { s, cb -> s.renew(emptyMap(), cb) }).rdatas)
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        QUtils.setRenew(null)
        BackendServer.release("1.1.0", "修复已知问题")
        try {
            MyApplication.instance.renew(act)
            idleUntil { QUtils.renew != null }
            assertEquals(listOf("1.1.0", "2", "修复已知问题"), QUtils.renew!!.let { listOf(it.ver, "${it.isUpdate}", it.text) })
        } finally {
            BackendServer.release(QUtils.verName, "")
            QUtils.setRenew(null)
        }
    }
}
