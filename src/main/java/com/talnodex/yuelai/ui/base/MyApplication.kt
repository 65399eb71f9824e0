/*
 * Starts the app process: onCreate stores the singleton, initialises the SDKs and utility
 * singletons, wipes caches when the installed version changes, sets up analytics when a stats key
 * is configured, selects the Exo-based player and cache, and loads the score typeface. The
 * analytics branch reads CatchUtils.getAppConfig(), so it must stay after CatchUtils.init.
 * checkApiState and renew take an Activity, send a request through RClient, and record the outcome
 * in RClient.API_HOST_BEIYONG_SWITCH or QUtils.
 */
package com.talnodex.yuelai.ui.base

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.graphics.Typeface

import com.talnodex.yuelai.bean.ApiStateBean
import com.talnodex.yuelai.bean.RenewBean
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.read.bean.ReadConfig
import com.talnodex.yuelai.utils.AppFrontBackHelper
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SafeUtil
import com.talnodex.yuelai.utils.ScreenUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.shuyu.gsyvideoplayer.cache.CacheFactory
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.sjm.sjmsdk.SjmSdk
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

import tv.danmaku.ijk.media.exo2.Exo2PlayerManager
import tv.danmaku.ijk.media.exo2.ExoPlayerCacheManager

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned before any other setup, so the rest of onCreate can already use it. Because
        // instance is lateinit, reading it before onCreate runs throws
        // UninitializedPropertyAccessException.
        instance = this

        val context: Context = this

        SjmSdk.init(context, "YOUR_SJM_APP_ID")

        ScreenUtils.init(context)
        QUtils.init(context)
        CatchUtils.init(context)
        ReadConfig.init(context)
        SqlDataUtils.init(context)
        // Must stay after QUtils.init and SqlDataUtils.init, because a version change makes it
        // call QUtils.clearAllCache and SqlDataUtils.deleteAllCache.
        checkVersion() //检查版本

        if (CatchUtils.getAppConfig().statsAppKey != "") {
            // 友盟
            UMConfigure.setLogEnabled(true)
            UMConfigure.init(context, CatchUtils.getAppConfig().statsAppKey, null, UMConfigure.DEVICE_TYPE_PHONE, null)
            println("友盟初始化KEY: ${CatchUtils.getAppConfig().statsAppKey}")
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        }

        // 播放器使用Exo内核
        PlayerFactory.setPlayManager(Exo2PlayerManager::class.java)
        // 缓存使用扩展的缓存使用ExoPlayer内核实现，请保证引入了exoplayer
        CacheFactory.setCacheManager(ExoPlayerCacheManager::class.java)

        scoreTypeFace = Typeface.createFromAsset(assets, "din_condensed_bold.ttf")
        AppFrontBackHelper().register(this, object : AppFrontBackHelper.OnAppStatusListener {
            override fun onFront() {
            }

            override fun onBack() {
            }
        })

    }

    /**
     * Set only in onCreate from the bundled font; as a lateinit, any read before that throws.
     */
    lateinit var scoreTypeFace: Typeface

    companion object {
        lateinit var instance: MyApplication
            private set // 允许外部读取，但不能修改
    }

    /**
     * 检查版本
     */
    private fun checkVersion() {

        //SharedPreferences参数,存储版本号
        val sp = getSharedPreferences("version_sp", MODE_PRIVATE)
        //获取当前版本号
        val info: PackageInfo = packageManager.getPackageInfo(packageName, 0)
        val currentVerName = info.versionName

        //获取上一次存储的版本号
        val lastVerName = sp.getString("lastVersion", null)

        // True on first launch, when nothing is stored, and on any version change, such as stored
        // "1.2" against installed "1.3". An unchanged version skips the wipe, and the current name
        // is written back either way.
        if (lastVerName == null || lastVerName != currentVerName) {
            //清除缓存
            QUtils.clearAllCache(this)
            SqlDataUtils.deleteAllCache()
        }

        //将新版本号存储进去
        sp.edit().putString("lastVersion", currentVerName).apply()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    /**
     * 检查主域名可用状态
     */
    fun checkApiState(act: Activity) {
        val paramsMap = mutableMapOf<String, Any>()
        RClient.getImpl(act).getApiState(paramsMap, object : ResponseCallBack<ApiStateBean?> {
            override fun success(resultBean: ApiStateBean?) {
            }

            override fun fail(msg: String?) {
                // Only the fail path changes the switch. Any message other than "success",
                // including null, sets it to true, and exactly "success" sets it to false; the
                // success callback leaves it as it was.
                RClient.API_HOST_BEIYONG_SWITCH = msg != "success"
                Logger.e("API_HOST_BEIYONG_SWITCH", "主域名可用状态：${!RClient.API_HOST_BEIYONG_SWITCH}")
            }
        })
    }

    fun renew(act: Activity) {
        val paramsMap = mutableMapOf<String, Any>()
        RClient.getImpl(act).renew(paramsMap, object : ResponseCallBack<RenewBean> {
            override fun success(resultBean: RenewBean?) {
                // Nothing is stored when the response or its rdatas is null. Otherwise rdatas is
                // parsed by SafeUtil.parseRenew and the result is handed to QUtils.setRenew.
                if (resultBean?.rdatas != null) {
                    Logger.e("RENEW_succ", "${resultBean?.rdatas}")
                    QUtils.setRenew(SafeUtil.parseRenew(resultBean?.rdatas))
                }
            }

            override fun fail(msg: String?) {
                Logger.e("RENEW_fail", msg)
            }
        })
    }

}
