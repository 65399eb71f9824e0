/*
 * Builds category tab buttons for a RadioGroup and loads images with a blur made by shrinking a
 * bitmap and then scaling it back up. Each button carries its page index as its tag and gets a
 * generated view id. The blur is a Glide BitmapTransformation whose fixed ID feeds the disk cache
 * key, equals and hashCode, so all instances count as the same transformation and share cached
 * results.
 */
package com.talnodex.yuelai.utils

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.talnodex.yuelai.R
import java.security.MessageDigest

object ViewUtils {

    /**
     * 往分类 RadioGroup 里加一个选项按钮：tag 为 index(页面下标)，文字为 name。
     * count 大于 0 时按屏幕宽度等分为 count 份设置按钮宽度。
     */
    fun addButtonView(group: RadioGroup, index: Int, name: String, count: Int = 0) {
        val button = LayoutInflater.from(group.context)
            .inflate(R.layout.common_menu_rb_button, group, false) as RadioButton
        // Each button gets a distinct id, which RadioGroup uses to track which button is checked.
        button.id = View.generateViewId()
        button.text = name
        button.tag = index
        FontUtils.setTextBold(button)
        if (count > 0) {
            val params = button.layoutParams
            // For example, a 1080 px wide screen with count 4 gives 270 px per button; integer
            // division drops any remainder.
            params.width = group.context.resources.displayMetrics.widthPixels / count
            button.layoutParams = params
        }
        group.addView(button)
    }

    //模糊背景图
    fun setImageBgVague(imageView: ImageView, url: String?) {
        Glide.with(imageView).load(url).transform(VagueTransformation()).into(imageView)
    }

    //先缩小再放大得到的模糊效果
    private class VagueTransformation : BitmapTransformation() {
        override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
            // For example, an 800x1200 bitmap shrinks to 80x120 before being scaled back.
            // coerceAtLeast(1) keeps each side at least 1 for images narrower or shorter than 10
            // px, because createScaledBitmap rejects a size of 0.
            val w = (toTransform.width / SCALE).coerceAtLeast(1)
            val h = (toTransform.height / SCALE).coerceAtLeast(1)
            val small = Bitmap.createScaledBitmap(toTransform, w, h, true)
            // The result is scaled back to the source bitmap's size, not to outWidth and
            // outHeight.
            return Bitmap.createScaledBitmap(small, toTransform.width, toTransform.height, true)
        }

        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            messageDigest.update(ID.toByteArray(Charsets.UTF_8))
        }

        override fun equals(other: Any?): Boolean {
            return other is VagueTransformation
        }

        override fun hashCode(): Int {
            return ID.hashCode()
        }

        companion object {
            private const val SCALE = 10
            private const val ID = "com.talnodex.yuelai.utils.ViewUtils.VagueTransformation"
        }
    }
}
