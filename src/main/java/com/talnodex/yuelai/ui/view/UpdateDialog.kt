package com.talnodex.yuelai.ui.view

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.UpdateBean
import com.talnodex.yuelai.utils.QUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream

/**
 * App update prompt: shows the offered version and its notes. 更新 downloads downurl to
 * QUtils.getApkPath and then sends 1012 to the "main" handler, which installs the apk. A forced
 * update cannot be cancelled and has no cancel button.
 */
class UpdateDialog(private val activity: Activity, private val bean: UpdateBean) : Dialog(activity) {

    private lateinit var btnOk: Button
    private var downloading = false

    init {
        setCancelable(!bean.isForce)
        setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_update)
        findViewById<TextView>(R.id.tv_update_title)!!.text = "发现新版本 " + bean.ver
        findViewById<TextView>(R.id.tv_update_text)!!.text = bean.text
        val btnCancel = findViewById<Button>(R.id.btn_update_cancel)!!
        btnCancel.visibility = if (bean.isForce) View.GONE else View.VISIBLE
        btnCancel.setOnClickListener { dismiss() }
        btnOk = findViewById<Button>(R.id.btn_update_ok)!!
        btnOk.setOnClickListener {
            if (!downloading) {
                downloading = true
                btnOk.text = "下载中..."
                Thread { download() }.start()
            }
        }
    }

    fun onShow() {
        show()
    }

    /** Runs on a worker thread. */
    private fun download() {
        var ok = false
        try {
            val path = QUtils.getApkPath(activity)
            if (path != null) {
                val file = File(path)
                file.parentFile?.mkdirs()
                val response = OkHttpClient().newCall(Request.Builder().url(bean.downurl).get().build()).execute()
                response.use {
                    if (it.isSuccessful) {
                        it.body!!.byteStream().use { input ->
                            FileOutputStream(file).use { output -> input.copyTo(output) }
                        }
                        ok = true
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        activity.runOnUiThread {
            downloading = false
            if (ok) {
                btnOk.text = "更新"
                // A forced update stays on screen, so the user can install again if the
                // installer is left without installing.
                if (!bean.isForce) {
                    dismiss()
                }
            } else {
                btnOk.text = "下载失败，点击重试"
            }
        }
        if (ok) {
            QUtils.handlers["main"]?.sendEmptyMessage(1012)
        }
    }
}
