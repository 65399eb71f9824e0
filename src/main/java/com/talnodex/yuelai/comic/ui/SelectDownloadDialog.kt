package com.talnodex.yuelai.comic.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import com.talnodex.yuelai.services.ComicDownloadService
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils

/**
 * 选择缓存章节
 * Lists the comic's cached catalogue and lets the user cache a number of chapters from the
 * current one (or the whole catalogue from the first chapter) through ComicDownloadService.
 * Chapter ids are cache_chapter row ids; -1 means "from the first chapter".
 */
class SelectDownloadDialog(
    private val activity: Activity,
    private val firstChapterId: Long,
    private val currentChapterId: Long,
    private val comicName: String,
    private val webId: String,
) {
    fun show() {
        val cacheBook = SqlDataUtils.selectCacheByName2(comicName, 2, webId.toInt())
        val chapters = SqlDataUtils.selectChapterCacheList(cacheBook.id.toInt())
        if (chapters.isEmpty()) {
            ToastUtils.showMessage(activity, "暂无章节目录，无法缓存")
            return
        }
        // The current chapter and every chapter after it
        val currentIndex = chapters.indexOfFirst { it.id == currentChapterId }.coerceAtLeast(0)
        val restNum = chapters.size - currentIndex
        val cachedNum = chapters.count { it.c_state == 1 }
        val counts = listOf(10, 30, 50).filter { it < restNum } + restNum
        val items = counts.map {
            if (it == restNum) "当前话及之后全部(${it}话)" else "从当前话起缓存${it}话"
        } + "全部章节(${chapters.size}话)"
        AlertDialog.Builder(activity)
            .setTitle("缓存《$comicName》 已缓存$cachedNum/${chapters.size}话")
            .setItems(items.toTypedArray()) { dialog, which ->
                if (which < counts.size) {
                    startDownload(currentChapterId, counts[which])
                } else {
                    startDownload(firstChapterId, chapters.size)
                }
                dialog.dismiss()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun startDownload(chapterId: Long, downloadCount: Int) {
        Logger.i("SelectDownloadDialog", "$comicName 缓存 chapterId: $chapterId 数量: $downloadCount")
        val intent = Intent(activity, ComicDownloadService::class.java)
        intent.putExtra("chapterId", chapterId)
        intent.putExtra("downloadCount", downloadCount)
        intent.putExtra("name", comicName)
        intent.putExtra("wid", webId)
        activity.startService(intent)
        ToastUtils.showMessage(activity, "开始缓存${downloadCount}话")
    }
}
