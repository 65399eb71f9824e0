/*
 * Holds process-wide state in companion fields and offers stateless helpers for sizing, images,
 * text measuring, device ids, cache clearing and cleaning up title strings. The setters only
 * assign fields, except setUser, which also writes the user to CatchUtils so it can be restored at
 * the next start. verName stays "" until init(context) has run. lastClickTime is one shared
 * timestamp, so isFastClick compares taps from every screen against each other.
 */
package com.talnodex.yuelai.utils

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.telephony.TelephonyManager
import android.text.StaticLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Transformation
import com.talnodex.yuelai.bean.InitBean
import com.talnodex.yuelai.bean.ModuleSwitchBean
import com.talnodex.yuelai.bean.UpdateBean
import com.talnodex.yuelai.bean.User
import org.json.JSONObject
import java.io.File

/**
 * 全局状态与常用工具：当前用户、启动配置、模块开关、页面 Handler 注册表等。
 */
class QUtils {
    companion object {
        //当前用户(RequestBean 按 token 是否为空决定是否带 uid/token)
        @JvmField
        var user: User = User()

        //版本名，随请求发送
        @JvmField
        var verName: String = ""

        //启动配置 init/index
        @JvmField
        var initBean: InitBean? = null

        //模块开关
        @JvmField
        var mModuleSwitch: ModuleSwitchBean? = null

        //renew.php 下发的更新信息
        @JvmField
        var renew: UpdateBean? = null

        //页面 Handler 注册表(BaseActivity/BaseFragment 按 addHandler() 的 key 注册)
        @JvmField
        val handlers: HashMap<String, Handler?> = HashMap()

        //失败响应里的广告配置(JSON 文本)，getadvertisement 按 key 读取
        var advt: String = ""

        //网络书源搜索是否仍在进行
        @Volatile
        var searchBool: Boolean = false

        /**
         * Written only through setApp_state; nothing in this object reads it.
         */
        private var app_state = false
        /**
         * One timestamp for the whole process, so a tap on one screen counts against the next tap
         * anywhere else.
         */
        private var lastClickTime: Long = 0
        private const val MIN_CLICK_DELAY_TIME = 1000

        /**
         * If the package lookup throws, the error is logged and verName keeps its previous value,
         * which is "" at start.
         */
        fun init(context: Context) {
            try {
                verName = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
            } catch (e: Exception) {
                Logger.e("QUtils", "读取版本名异常: $e")
            }
        }

        fun getUser(): User {
            return user
        }

        //同时写入本地缓存，下次启动由 CatchUtils.getUser() 读回
        fun setUser(user: User) {
            // The in-memory field is set before the cache write, so getUser already returns the
            // new user even if persisting fails.
            this.user = user
            CatchUtils.setUser(user)
        }

        fun getInitBean(): InitBean? {
            return initBean
        }

        fun setInitBean(initBean: InitBean?) {
            this.initBean = initBean
        }

        fun setMModuleSwitch(moduleSwitch: ModuleSwitchBean?) {
            mModuleSwitch = moduleSwitch
        }

        fun setRenew(renew: UpdateBean?) {
            this.renew = renew
        }

        fun getHandlers(): HashMap<String, Handler?> {
            return handlers
        }

        fun setApp_state(state: Boolean) {
            app_state = state
        }

        //广告开关："on" 为开启；advt 不是 JSON 或没有该 key 时返回 ""
        fun getadvertisement(key: String): String {
            return try {
                JSONObject(advt).optString(key, "")
            } catch (e: Exception) {
                ""
            }
        }

        //两次点击间隔不少于 1 秒时返回 true
        fun isFastClick(): Boolean {
            var flag = false
            val curClickTime = System.currentTimeMillis()
            if (curClickTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
                flag = true
            }
            lastClickTime = curClickTime
            return flag
        }

        //只收本应用自己的广播：API 33 起用 RECEIVER_NOT_EXPORTED，之前用只有本应用持有的签名权限（见清单）
        fun registerOwnReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
            // On older APIs the fourth argument is the scheduler; null means onReceive runs on the
            // main thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            else context.registerReceiver(receiver, filter, context.packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        }

        fun dip2px(context: Context?, dpValue: Float): Int {
            // With a null context the system resources' density is used instead of the app's.
            val scale = (context?.resources ?: Resources.getSystem()).displayMetrics.density
            // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 is
            // 27.5 px, which becomes 28.
            return (dpValue * scale + 0.5f).toInt()
        }

        //圆角纯色背景，colorId 为颜色资源
        fun getGradientDrawable(context: Context, radius: Int, colorId: Int): GradientDrawable {
            val drawable = GradientDrawable()
            // radius is taken in dp and converted to pixels before it is used as the corner
            // radius.
            drawable.cornerRadius = dip2px(context, radius.toFloat()).toFloat()
            drawable.setColor(context.getColor(colorId))
            return drawable
        }

        fun loadImage(imageView: ImageView, url: String?, transformation: Transformation<Bitmap>) {
            Glide.with(imageView).load(url).transform(transformation).into(imageView)
        }

        //按给定宽度计算 TextView 文本的行数
        fun getTextViewLines(textView: TextView, textViewWidth: Int): Int {
            // Compound padding covers padding plus any compound drawables, so only the text area
            // is measured: 300 px minus 16 and 16 leaves 268 px.
            val width = textViewWidth - textView.compoundPaddingLeft - textView.compoundPaddingRight
            // Returns 0 instead of building a layout when the padding leaves no positive width.
            if (width <= 0) return 0
            val text = textView.text
            // Uses the view's own paint, line spacing and font padding, so lines are counted with
            // the same text metrics the view uses.
            val layout = StaticLayout.Builder.obtain(text, 0, text.length, textView.paint, width)
                .setLineSpacing(textView.lineSpacingExtra, textView.lineSpacingMultiplier)
                .setIncludePad(textView.includeFontPadding)
                .build()
            return layout.lineCount
        }

        @SuppressLint("MissingPermission", "HardwareIds")
        fun getIMEI(context: Context): String {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Returns "" when the manager reports no id.
            return tm.deviceId ?: ""
        }

        @SuppressLint("HardwareIds")
        fun getMac(context: Context): String {
            val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            return wifi?.connectionInfo?.macAddress ?: ""
        }

        //更新安装包的保存路径
        fun getApkPath(context: Context): String? {
            // Uses the app-specific external files directory, or internal storage when there is
            // none; every call returns the same file path.
            val dir = context.getExternalFilesDir(null) ?: context.filesDir
            return File(dir, "update.apk").absolutePath
        }

        //清除应用缓存目录
        fun clearAllCache(context: Context) {
            deleteDir(context.cacheDir)
            context.externalCacheDir?.let { deleteDir(it) }
        }

        /**
         * Child directories are emptied first so their delete() can succeed. The directory passed
         * in is kept and only its contents are removed. listFiles returning null skips the
         * directory without error.
         */
        private fun deleteDir(dir: File) {
            dir.listFiles()?.forEach {
                if (it.isDirectory) deleteDir(it)
                it.delete()
            }
        }

        //过滤书名中的广告：去掉各类括号及其中内容，再去掉首尾空白
        fun removeStringByRule(str: String): String {
            // For example, "【推荐】青云志异(全本) " loses 【推荐】 and (全本), then the trailing space is
            // trimmed, leaving "青云志异".
            return str.replace(Regex("【[^】]*】|\\[[^\\]]*]|（[^）]*）|\\([^)]*\\)"), "").trim()
        }

        //截取 tag 第一次出现之前的内容，没有 tag 时原样返回
        fun cutOutStringByRule(str: String, tag: String): String {
            // For example, ("青云志异-最新章节", "-") gives "青云志异".
            val index = str.indexOf(tag)
            return if (index >= 0) str.substring(0, index) else str
        }
    }
}
