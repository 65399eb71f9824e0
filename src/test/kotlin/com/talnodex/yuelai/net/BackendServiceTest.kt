/*
 * Runs the app's ServiceImpl calls against the BackendServer that TestBackend starts, and checks
 * what each one answers. Each test makes its calls through TestBackend.call and unwraps them with
 * ok, so a failed call or a null answer fails the test. setUp points the app at the server and
 * logs out before every test. Because the server lives for the whole JVM, the user tests build
 * unique account names. The shelf test runs one table of method references for book, comic and
 * video, so all three types go through the same steps.
 */
package com.talnodex.yuelai.net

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
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.bean.VideoBean
import com.talnodex.yuelai.bean.WebSiteBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.net.TestBackend.call
import com.talnodex.yuelai.net.TestBackend.ok
import com.talnodex.yuelai.utils.QUtils
import java.util.Arrays
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendServiceTest {
    /**
     * This is a getter over TestBackend's lazy value, so the server starts on the first read and
     * every later read gets the same address.
     */
    private val base get() = TestBackend.base

    /**
     * Resets the API host, the primary-host switch and the logged-in user before each test, so no
     * test runs as another test's user.
     */
    @Before
    fun setUp() = TestBackend.point()

    @Test
    fun initCallsGiveTheConfigTheSwitchesTheAgreementAndTheParseAddress() {
        // The init call is sent with the map from RequestBean, as the app sends it.
        val init = ok(call<InitBean> { s, cb -> s.init(RequestBean().getMap(), cb) })
        // This fixes the module switches init reports: book, comic and video on, music off.
        assertEquals(listOf(1, 1, 1, 0), init.open!!.let { listOf(it.book, it.comic, it.vod, it.music) })
        // The parse address that init names must sit under the server's own base.
        assertEquals("$base/parse", init.open!!.request_url)
        assertEquals(0, init.updateBean!!.isUpdate)
        assertEquals(0, init.adsList!!.incentive!!.type)
        // getInitOpen answers with the same parse address as init.
        assertEquals("$base/parse", ok(call<ModuleSwitchBean> { s, cb -> s.getInitOpen(emptyMap(), cb) }).request_url)
        assertTrue(ok(call<AgreementBean> { s, cb -> s.appInit(emptyMap(), cb) }).privacy.isNotEmpty())
        // getInitUrl's URL must point into the /parse/ path on the same host.
        assertTrue(ok(call<AnalysisBean> { s, cb -> s.getInitUrl(emptyMap(), cb) }).url.startsWith("$base/parse/"))
    }

    @Test
    fun userCallsRegisterLogInByTokenAndChangeThePasswordWithTheMailedCode() {
        // The nanoTime suffix gives each run a fresh name, so registering never collides with an
        // account another test made on the same server.
        val name = "reader" + System.nanoTime()
        val reg = ok(call<User> { s, cb -> s.userRegister(mapOf("username" to name, "password" to "pw1"), cb) })
        val user = ok(call<User> { s, cb -> s.login(mapOf("username" to name, "password" to "pw1"), cb) })
        assertEquals(reg.uid, user.uid)
        // Logging in must hand out a new, non-empty token, not the one registration returned.
        assertTrue(user.token.isNotEmpty() && user.token != reg.token)

        // Makes this user the app's user, so the userInfo and share calls are expected to answer
        // for this uid.
        QUtils.setUser(user)
        // A new account reads back with its own uid and vip 0.
        assertEquals(listOf(user.uid, 0), ok(call<User> { s, cb -> s.userInfo(emptyMap(), cb) }).let { listOf(it.uid, it.vip) })
        // The share link must end in this user's uid.
        assertTrue(ok(call<InviteFriendBean> { s, cb -> s.getUserShare(emptyMap(), cb) }).shareUrl.endsWith("uid=${user.uid}"))

        val email = "$name@mail.test"
        // The email is bound to the account first; the code request below then uses that address.
        ok(call<User> { s, cb -> s.updateEmail(mapOf("email" to email), cb) })
        val key = ok(call<EmailKeyDataBean> { s, cb -> s.userPassCode(mapOf("email" to email), cb) }).key
        // BackendServer.codeSentTo reads the code the server recorded for the address, so no
        // mailbox is needed. The edit call changes the password to pw2.
        ok(call<Any> { s, cb -> s.userPassEdit(mapOf("key" to key, "password" to "pw2", "code" to BackendServer.codeSentTo(email)!!), cb) })

        // Logs out, so the second reset goes through userPass, which takes email, key, code and a
        // new password without a session.
        QUtils.setUser(User())
        // A successful login with pw2 shows that userPassEdit took effect.
        ok(call<User> { s, cb -> s.login(mapOf("username" to name, "password" to "pw2"), cb) })
        val key2 = ok(call<EmailKeyDataBean> { s, cb -> s.userPassCode(mapOf("email" to email), cb) }).key
        val code = BackendServer.codeSentTo(email)!!
        // Each reset needs a fresh key and code; the ones used for pw2 are not reused here.
        val back = ok(call<User> { s, cb -> s.userPass(mapOf("email" to email, "key" to key2, "code" to code, "password" to "pw3"), cb) })
        // The logged-out reset answers with the same account's uid.
        assertEquals(user.uid, back.uid)
        ok(call<User> { s, cb -> s.login(mapOf("username" to name, "password" to "pw3"), cb) })
    }

    /**
     * Holds one content type's seven endpoints. key is "book", "comic" or "vod", and it also forms
     * the name field, e.g. "book_name".
     */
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

    /**
     * Video lists carry VideoBean items and the other kinds BookBean. Any other item type fails
     * the cast.
     */
    private fun names(list: BaseBean<Any>) = list.list!!.map { if (it is VideoBean) it.vod_name else (it as BookBean).name }

    @Test
    fun shelfCallsOfEachTypeKeepTheUsersShelfAndRecordsAndListRulesSitesAndRecommendations() {
        // The shelf and the reading records belong to a user, so the test logs in a new account
        // first.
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
            // Every rule URL must lie under the server's base.
            val rules = ok(call<BaseBean<WebsiteRuleBean>> { s, cb -> k.source(s, emptyMap(), cb) }).list!!
            assertTrue(k.key, rules.isNotEmpty() && rules.all { it.url.startsWith(base) })
            val sites = ok(call<BaseBean<WebSiteBean>> { s, cb -> k.web(s, emptyMap(), cb) }).list!!
            // The site list matches the rules one to one, in the same order, by id.
            assertEquals(rules.map { it.id }, sites.map { it.webId })

            // Asking for size 2 must return exactly two titles.
            val reco = names(ok(call<BaseBean<Any>> { s, cb -> k.reco(s, mapOf("size" to 2), cb) }))
            assertEquals(k.key, 2, reco.size)
            // The shelf holds the two recommended titles plus one name that no recommendation has.
            val shelf = reco + "自定义"
            for (n in shelf) {
                // Each title is added as a "cases" entry on the first rule's site, with an empty
                // chapter.
                ok(call<Any> { s, cb -> k.add(s, mapOf("type" to "cases", "web_id" to rules[0].id, "${k.key}_name" to n, "chapter_name" to ""), cb) })
            }
            // The shelf lists newest first. For example, adding [A, B, C] reads back as [C, B, A].
            assertEquals(shelf.reversed(), names(ok(call<BaseBean<Any>> { s, cb -> k.cases(s, emptyMap(), cb) })))

            // as ShelfMangerActivity sends it: name=["A", "B"]
            val del = mapOf("type" to "cases", "name" to Arrays.toString(reco.map { "\"" + it + "\"" }.toTypedArray()))
            // One delete call removes both recommended titles, leaving only the extra name.
            ok(call<Any> { s, cb -> k.del(s, del, cb) })
            assertEquals(listOf("自定义"), names(ok(call<BaseBean<Any>> { s, cb -> k.cases(s, emptyMap(), cb) })))

            // A "read" add writes a reading record, not a shelf entry, here at chapter index 0.
            ok(call<Any> { s, cb -> k.add(s, mapOf("type" to "read", "${k.key}_name" to reco[0], "chapter_name" to "第1章", "chapter_xid" to 0), cb) })
            // The read list then holds just that title.
            assertEquals(listOf(reco[0]), names(ok(call<BaseBean<Any>> { s, cb -> k.read(s, emptyMap(), cb) })))
        }
    }

    @Test
    fun fontsCallListsTheReaderFonts() {
        // Each font needs a name; its URL is either empty or under the server's base.
        val fonts = ok(call<BaseBean<FontsBean>> { s, cb -> s.getBookFonts(emptyMap(), cb) }).list!!
        assertTrue(fonts.isNotEmpty() && fonts.all { it.name != "" && (it.url == "" || it.url.startsWith(base)) })
    }

    @Test
    fun feedbackIsAddedListedAndShown() {
        // Feedback is per user, so a new account keeps the list down to this one entry.
        TestBackend.newUser()
        val added = ok(call<FeedbackBean> { s, cb -> s.addFeedback(mapOf("content" to "章节加载太慢"), cb) })
        // The list for the new account holds exactly the entry just added.
        assertEquals(listOf(added.id), ok(call<BaseBean<FeedbackBean>> { s, cb -> s.selectFeedback(emptyMap(), cb) }).list!!.map { it.id })
        assertEquals("章节加载太慢", ok(call<FeedbackBean> { s, cb -> s.feedbackShow(mapOf("id" to added.id), cb) }).content)
    }

    @Test
    fun episodeListAndAnalysisGoToTheRequestUrlHostThatInitNames() {
        // Stores init's switches in QUtils; the episode and analysis calls below are expected to
        // go to the request_url host they name.
        QUtils.setMModuleSwitch(ok(call<InitBean> { s, cb -> s.init(RequestBean().getMap(), cb) }).open)
        // The title of the first video recommendation, read as a BookBean, names the show to list.
        val title = ok(call<BaseBean<BookBean>> { s, cb -> s.getVideoReco(mapOf("size" to 1), cb) }).list!![0].name
        val episodes = ok(call<BaseBean<EpisodeBean>> { s, cb -> s.getVideoList(mapOf("name" to title), cb) }).list!!
        assertTrue(episodes.isNotEmpty())
        val parsed = ok(call<AnalysisBean> { s, cb -> s.getAnalysisData(mapOf("url" to episodes[0].url), cb) })
        // The parsed result is named as the show title, a space, then the episode name.
        assertEquals("$title ${episodes[0].name}", parsed.name)
    }
}
