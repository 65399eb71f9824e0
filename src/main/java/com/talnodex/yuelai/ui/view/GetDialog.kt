package com.talnodex.yuelai.ui.view

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.talnodex.yuelai.R

/**
 * The app's confirmation dialogs. OnClick gets 1 for the confirm button and 0 for the cancel
 * button; a cancel never reports 1.
 */
class GetDialog {

    interface OnClick {
        fun click(position: Int)
    }

    companion object {

        /** Title, message, 取消 (reports 0) and 确定 (reports 1). Only a button closes it. */
        fun commonConfirmPop(act: Activity, title: String, msg: String, onClick: OnClick) {
            AlertDialog.Builder(act)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton("取消") { _, _ -> onClick.click(0) }
                .setPositiveButton("确定") { _, _ -> onClick.click(1) }
                .show()
        }

        /**
         * Title, message, 取消 and 确定. Only 确定 reports (1); 取消 just closes the dialog, since the
         * callers act on any reported click. [cancelable] lets back/outside taps close it too.
         * [extra] is always null at the call sites and is not shown.
         */
        fun titleMessageWindow(act: Activity, title: String, msg: String, extra: Any?, onClick: OnClick, cancelable: Boolean) {
            AlertDialog.Builder(act)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(cancelable)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定") { _, _ -> onClick.click(1) }
                .show()
        }

        /** Asks whether to put the comic (its cover shown with Glide) on the shelf: 取消 reports 0, 加入书架 reports 1. */
        fun addShelfWindow(act: Activity, cover: String, onClick: OnClick) {
            val view = LayoutInflater.from(act).inflate(R.layout.dialog_add_shelf, null)
            Glide.with(act).load(cover).into(view.findViewById<ImageView>(R.id.iv_add_shelf_cover)!!)
            AlertDialog.Builder(act)
                .setTitle("加入书架")
                .setView(view)
                .setCancelable(false)
                .setNegativeButton("取消") { _, _ -> onClick.click(0) }
                .setPositiveButton("加入书架") { _, _ -> onClick.click(1) }
                .show()
        }
    }
}
