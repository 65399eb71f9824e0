package com.talnodex.yuelai

import android.os.Handler
import android.os.Looper
import android.os.Message
import backend.SampleSites
import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpServer
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.decipherimag.DeEncryptedImageFetcher
import com.talnodex.yuelai.decipherimag.EncryptedSrcDataBean
import com.talnodex.yuelai.services.CatchService
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.WebDataUtils
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.URL

/** The app's scraping (WebDataUtils and the readers' rule paths) run on the sample sites' rules. */
@RunWith(RobolectricTestRunner::class)
class SiteRulesScrapeTest {
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun startSites() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            if (!SampleSites.handle(ex, base)) {
                ex.sendResponseHeaders(404, -1)
                ex.close()
            }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopSites() {
        server.stop(0)
    }

    private fun rules(type: String): List<WebsiteRuleBean> {
        val json = File("stubs/backend/data/rules_$type.json").readText()
            .replace("{host}", base).replace("{imghost}", base.replace("127.0.0.1", "localhost"))
        return Gson().fromJson(json, object : TypeToken<List<WebsiteRuleBean>>() {}.type)
    }

    @Test
    fun novelIsFoundAndFilledOnBothSourcesAndItsFirstChapterReads() {
        val rules = rules("book")
        val book = BookBean().apply { name = "青云志异" }
        WebDataUtils.getWebDataByRule(rules[0], book.name, book)
        assertEquals("$base/site/novel/book/1", book.chapter_list_url)
        assertEquals("林清风", book.author)
        assertEquals("仙侠", book.classify)
        assertEquals("连载中", book.book_state)
        assertEquals("第三章 残经", book.new_chapter)
        assertEquals("2024-05-01", book.newest_time)
        assertEquals("$base/img/cover/novel/1.png", book.book_img)
        assertTrue(book.describe.startsWith("少年沈默误入青云山"))

        val other = BookBean().apply { name = "青云志异" }
        WebDataUtils.getWebDataByRule(rules[1], other.name, other)
        assertEquals("$base/site/novel2/book/1", other.chapter_list_url)

        val dir = WebDataUtils.setHttpHeader(book.chapter_list_url, rules[0].header!!, rules[0].chapter_list_rule)
            .select(rules[0].chapter_list_rule)
        assertEquals(3, dir.size)
        val text = CatchService.getChapterContent(dir[0].select(rules[0].chapter_url_rule).attr("href"), rules[0]).c_text
        assertTrue(text, text.startsWith("青云山下起了雾") && text.endsWith("便再也回不了头。")) // both pages
    }

    @Test
    fun comicIsFoundAndItsPageImageDecryptsToThePicture() {
        val rule = rules("comic")[0]
        val comic = BookBean().apply { name = "星海漫游" }
        WebDataUtils.getWebDataByRule(rule, comic.name, comic)
        assertEquals("$base/site/comic/book/1", comic.chapter_list_url)
        assertEquals("北辰", comic.author)
        assertEquals("$base/img/cover/comic/1.png", comic.book_img)
        assertEquals("第3话 信号", comic.new_chapter)

        // as ComicReadActivity: chapters by chapter_for_name (abs:href), images by the chaperoned selector/attribute
        val chapters = WebDataUtils.setHttpHeader(rule.chapter_for_quote + comic.chapter_list_url, rule.header!!, rule.chapter_for_name)
            .select(rule.chapter_for_name)
        val (selector, attr) = rule.chaperoned!!.entries.last().toPair()
        val images = WebDataUtils.setHttpHeader(chapters[0].attr("abs:href"), rule.header!!, selector)
            .select(selector).map { it.attr(attr) }
        assertEquals(3, images.size)
        val png = File("stubs/backend/data/sites/img/red.png").readBytes()
        assertFalse(png.contentEquals(URL(images[0]).readBytes()))

        DeEncryptedImageFetcher.setDecryption(rule.decryption!!)
        DeEncryptedImageFetcher.headSetting(rule.header!!)
        var got: ByteArray? = null
        DeEncryptedImageFetcher(EncryptedSrcDataBean(images[0])).loadData(Priority.NORMAL,
            object : DataFetcher.DataCallback<InputStream> {
                override fun onDataReady(data: InputStream?) {
                    got = data!!.readBytes()
                }

                override fun onLoadFailed(e: Exception) {
                    throw e
                }
            })
        assertArrayEquals(png, got)
    }

    @Test
    fun videoSearchStreamsItsHitsAndTheVideoPageListsItsEpisodes() {
        val rule = rules("video")[0]
        val hits = ArrayList<BookBean>()
        QUtils.handlers["http_search"] = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg.what == 3001) {
                    hits.add(msg.data.getSerializable("data") as BookBean)
                }
            }
        }
        QUtils.searchBool = true
        var result: List<BookBean> = emptyList()
        val search = Thread { result = WebDataUtils.getManyWebDataByRule(rule, "山") }
        search.start()
        while (search.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        QUtils.handlers.remove("http_search")
        assertEquals(listOf("山海行记", "山城暮色"), hits.map { it.name })
        assertEquals(2, result.size)
        assertEquals("周远", hits[0].author)
        assertEquals("第03集 雪山", hits[0].new_chapter)
        assertEquals("悦来影视", hits[0].book_source)

        val episodes = WebDataUtils.getEpisodeData("$base/site/video/vod/1", rule)
        assertEquals(listOf("第01集 渔村", "第02集 梯田", "第03集 雪山"), episodes.map { it.name })
        assertEquals("$base/site/video/play/1/2", episodes[1].url)
    }
}
