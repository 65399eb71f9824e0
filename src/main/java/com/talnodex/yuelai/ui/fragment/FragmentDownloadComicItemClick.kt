/*
 * Routes row taps from the download list to the owning FragmentDownloadComic, selecting the row in
 * edit mode and otherwise opening the comic reader.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.Intent

import com.talnodex.yuelai.comic.ui.ComicReadActivity
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.utils.QUtils

import java.io.Serializable

class FragmentDownloadComicItemClick(private val comic: FragmentDownloadComic) : OnRecyclerViewClickListener {

    override fun click(position: Int) {
        if (comic.mode) {
            comic.mAdapter.choose(position)
        } else {
            // The reader opens only when QUtils.isFastClick returns true; otherwise the tap is
            // dropped.
            if (!QUtils.isFastClick())
                return
            val intent = Intent(comic.mActivity, ComicReadActivity::class.java)
            intent.putExtra("comic", comic.mBookData.get(position) as Serializable)
            // Request code 101 leads back to the fragment's onActivityResult, which reloads the
            // list.
            comic.startActivityForResult(intent, 101)
        }
    }
}
