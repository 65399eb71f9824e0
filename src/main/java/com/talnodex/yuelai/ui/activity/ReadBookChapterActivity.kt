package com.talnodex.yuelai.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.fragment.FragmentChapterCatalog

/**
 * 章节目录。extras "data"（BookBean，chapter_index 为当前章节）、"type"（"book"/"comic"）、"abc"；
 * 请求码 206。目录由 FragmentChapterCatalog 显示，点选章节后它以 RESULT_OK 和 "chapter_index"
 * （以及 "chapter"）关闭本页。
 */
class ReadBookChapterActivity : BaseActivity() {

    override fun getStateView(): View? = findViewById(R.id.top_view_state)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The catalog fragment has no no-arg constructor, so it is never restored from saved
        // state; it is always added anew from the intent.
        super.onCreate(null)
        setContentView(R.layout.activity_read_book_chapter)
        val book = intent.getSerializableExtra("data") as BookBean
        val type = intent.getStringExtra("type") ?: "book"
        findViewById<TextView>(R.id.top_title).text = if (book.name == "") "目录" else book.name
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        supportFragmentManager.beginTransaction()
            .replace(R.id.chapter_fragment, FragmentChapterCatalog(book, type))
            .commit()
    }

    override fun click(v: View?, arg: Int) {
        if (v!!.id == R.id.top_back) {
            finish()
        }
    }
}
