/*
 * Runs the app's launch sequence and then opens MainActivity. onCreate asks for whichever storage,
 * phone-state and location permissions are missing; once all are granted, or once the user has
 * answered, setAppPhoneId picks a device id and initData fetches the init config. That config is
 * cached as JSON under "initstr", and the cache is used when the request fails. toMain3S then
 * waits about three seconds before getUserInfo refreshes a saved login, and toMain either shows a
 * splash ad or goes straight on. gotoMain ends the sequence: it sets the app state, starts
 * MainActivity and finishes this activity.
 */
package com.talnodex.yuelai.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.InitBean
import com.talnodex.yuelai.bean.ModuleSwitchBean
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.RequestBean
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.base.MyApplication
import com.talnodex.yuelai.utils.ACache
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.sjm.sjmsdk.ad.SjmAdError
import com.sjm.sjmsdk.ad.SjmSplashAd
import com.sjm.sjmsdk.ad.SjmSplashAdListener
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.umlink.MobclickLink
import com.umeng.umlink.UMLinkListener

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers

class StartActivity : BaseActivity() {
    private val TAG = StartActivity::class.java.simpleName
    /**
     * Set to the current time in milliseconds by fetchSplashAD; 0 until then.
     */
    var fetchSplashADTime: Long = 0
    /**
     * Set when the splash ad is clicked; onResume then calls gotoMain when the user comes back to
     * this activity.
     */
    private var adClick = false
    /**
     * Created in initData; holds the last init config as JSON under "initstr".
     */
    var mCache: ACache? = null
    var mHandler = Handler()
    var zj_adId: String? = null
    fun toMain3S() {
        // 延时约3秒后发出0，进入用户信息获取流程
        Observable.create(ObservableOnSubscribe<Int> { emitter ->
            Thread.sleep(3000)
            emitter.onNext(0)
        }).subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()).subscribe(object : Consumer<Int> {
            // The sleep happens on an io thread, but because of observeOn this runs on the main
            // thread, so getUserInfo and the activity switches after it start there.
            override fun accept(integer: Int) {
                if (integer != null && integer == 0) {
                    getUserInfo()
                }
            }
        })
    }

    override fun getStateView(): View? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        MyApplication.instance.checkApiState(this)
        MyApplication.instance.renew(this)
        // Kotlin's infix and binds tighter than !=, so this tests ApplicationInfo.FLAG_DEBUGGABLE
        // and turns logging on for debuggable builds.
        Logger.isDebug = mActivity.applicationInfo.flags and 2 != 0
        // Hands the launch intent's data to the Umeng link SDK; umlinkAdapter ignores every
        // callback.
        MobclickLink.handleUMLinkURI(mActivity, intent.data, umlinkAdapter)
        try {
            val appInfo = packageManager.getApplicationInfo(
                mActivity.packageName, PackageManager.GET_META_DATA
            )
            // A missing key becomes the text "null" through string concatenation; a missing
            // metadata bundle throws, and the empty catch leaves channelName unchanged.
            RequestBean.channelName = "" + appInfo.metaData["UMENG_CHANNEL"]
        } catch (e: Exception) {
        }
        val permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val stringList: MutableList<String> = ArrayList()
        for (s in permissions) {
            if (ContextCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED) {
                stringList.add(s)
            }
        }
        // 如果列表为空，就是全部权限都获取了，不用再次获取了。不为空就去申请权限
        if (stringList.size != 0) {
            // The launch continues in onRequestPermissionsResult, whatever the user chose.
            ActivityCompat.requestPermissions(this, stringList.toTypedArray(), 123)
        } else {
            setAppPhoneId()
        }
    }

    private fun initData() {
        var user = CatchUtils.getUser()
        // A saved user with a non-empty token is made current before the init request.
        if (user.token.length > 0) {
            QUtils.setUser(user)
        }
        mCache = ACache.get(this)
        RClient.getImpl(this, false)
            .init(RequestBean().getMap(), object : ResponseCallBack<InitBean?> {
                override fun success(resultBean: InitBean?) {
                    // A null body skips the config step and goes on to the delayed user check.
                    if (resultBean == null) {
                        toMain3S()
                        return
                    }
                    mCache?.put("initstr", Gson().toJson(resultBean))
                    QUtils.setInitBean(resultBean)
                    // Without an open block, the default module switches from ModuleSwitchBean are
                    // used.
                    if (resultBean.open != null) {
                        QUtils.setMModuleSwitch(resultBean.open)
                    } else {
                        QUtils.setMModuleSwitch(ModuleSwitchBean().defaultBean)
                    }
                    CatchUtils.setAppConfig(resultBean)
                    // Umeng analytics is initialised only when the config carries a stats app key.
                    if (CatchUtils.getAppConfig().statsAppKey != null) {
                        UMConfigure.init(
                            mActivity, CatchUtils.getAppConfig().statsAppKey, null,
                            UMConfigure.DEVICE_TYPE_PHONE, null
                        )
                        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
                    }
                    toMain3S()
                }

                override fun fail(msg: String) {
                    // toMain3S only schedules the next step three seconds later, so the cached
                    // config below is restored before getUserInfo runs. With nothing cached the
                    // string is null, Gson returns null and the method stops, keeping the previous
                    // settings.
                    toMain3S()
                    val str = mCache?.getAsString("initstr")
                    val resultBean: InitBean? = Gson().fromJson(str, InitBean::class.java)
                    if (resultBean == null) {
                        return
                    }
                    mCache?.put("initstr", Gson().toJson(resultBean))
                    QUtils.setInitBean(resultBean)
                    QUtils.setMModuleSwitch(resultBean.open ?: ModuleSwitchBean().defaultBean)
                    CatchUtils.setAppConfig(resultBean)
                    if (CatchUtils.getAppConfig().statsAppKey != null) {
                        UMConfigure.init(
                            mActivity, CatchUtils.getAppConfig().statsAppKey, null,
                            UMConfigure.DEVICE_TYPE_PHONE, null
                        )
                        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
                    }
                }
            })
    }

    private fun loadSplashAd() {
        var user = CatchUtils.getUser()
        if (user.token.length > 0) {
            QUtils.setUser(user)
        }
        // Only a VIP value of 1 leads to getUserInfo; otherwise the method ends after restoring
        // the saved user.
        if (QUtils.getUser().getVip() == 1) {
            getUserInfo()
        }
    }

    private fun toMain() {
        val adv = QUtils.getadvertisement("openadv")
        // The "openadv" switch must be exactly "on" for a splash ad; any other value, including a
        // missing one, goes straight to MainActivity.
        if (adv == "on") {
            loadSplash()
        } else {
            gotoMain()
        }
    }

    private fun loadSplash() {
        // Error, dismiss, tick-over and timeout each end in gotoMain. A click only sets adClick,
        // and onResume makes the jump when the user returns from the ad.
        val sjmSplashAd = SjmSplashAd(mActivity, object : SjmSplashAdListener{
            override fun onSjmAdError(error: SjmAdError) {
                gotoMain()
            }

            override fun onSjmAdLoaded() {}
            override fun onSjmAdShow() {}
            override fun onSjmAdClicked() {
                adClick = true
            }

            override fun onSjmAdDismissed() {
                gotoMain()
            }

            override fun onSjmAdTickOver() {
                gotoMain()
            }

            override fun onSjmAdLoadTimeOut() {
                gotoMain()
            }
        }, "165d10001240", 4)
        sjmSplashAd.fetchAndShowIn(findViewById<FrameLayout>(R.id.ad_layout))
    }

    private fun gotoMain() {
        // Set to true here and back to false in onResume.
        QUtils.setApp_state(true)
        val intent = Intent(mActivity, MainActivity::class.java)
        startActivity(intent)
        val layout = findViewById<FrameLayout>(R.id.start_root)
        // Clears the views inside start_root, the ad container among them, before the activity
        // finishes.
        layout.removeAllViews()
        finish()
    }

    /**
     * 获取用户信息
     */
    private fun getUserInfo() {
        val user: User = CatchUtils.getUser()
        // Without a saved token no request is made and the flow goes straight to toMain.
        if (user.token.length == 0) {
            toMain()
            return
        }
        QUtils.setUser(user)
        val activity: Activity = mActivity!!
        RClient.getImpl(activity, false)
            .userInfo(LinkedHashMap<String, Any>(), object : ResponseCallBack<User?> {
                override fun success(resultBean: User?) {
                    // Token and uid are read before setUser replaces the current user with the
                    // server copy, and are then copied back onto it. That copy is also marked as
                    // logged in and gets the icon stored for its id.
                    val token: String = QUtils.getUser().getToken()
                    val uid: Int = QUtils.getUser().getUid()
                    if (resultBean == null) {
                        toMain()
                        return
                    }
                    QUtils.setUser(resultBean)
                    QUtils.getUser().setToken(token)
                    QUtils.getUser().setUid(uid)
                    QUtils.getUser().setLogin(true)
                    val iconFromTel: String? = CatchUtils.getIconFromTel(QUtils.getUser().getId())
                    QUtils.getUser().setIcon(iconFromTel)
                    toMain()
                }

                override fun fail(msg: String) {
                    // A failed refresh still goes on to toMain, with the saved user already set
                    // above.
                    toMain()
                }
            })
    }

    var umlinkAdapter: UMLinkListener = object : UMLinkListener {
        override fun onLink(path: String?, queryParams: HashMap<String, String>?) {}
        override fun onInstall(installParams: HashMap<String, String>?, uri: Uri?) {}
        override fun onError(error: String?) {}
    }
    override fun onResume() {
        // The app state is cleared before super.onResume runs.
        QUtils.setApp_state(false)
        super.onResume()
        if (adClick) {
            gotoMain()
        }
    }

    private fun jump() {
        startActivity(Intent(this@StartActivity, MainActivity::class.java))
        finish()
    }

    override fun click(v: View?, arg: Int) {}
    private fun showStatus(msg: String) {
        Log.i(TAG, msg)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The grant results are not read; setAppPhoneId checks the phone-state permission again
        // itself.
        setAppPhoneId()
    }

    fun setAppPhoneId() {
        val per2: Int = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE)
        // Without phone-state permission the device id comes from QUtils.getMac. With it, a
        // failing getIMEI is swallowed and deviceId keeps its previous value.
        if (per2 != PackageManager.PERMISSION_GRANTED) {
            RequestBean.deviceId = QUtils.getMac(mActivity)
        } else {
            try {
                RequestBean.deviceId = QUtils.getIMEI(mActivity)
            } catch (e: Exception) {
            }
        }
        // Both branches set the id before initData builds the init request.
        initData()
    }

    private fun show() {
        this.toMain()
        // toMain runs first; fetchSplashAD then only records the time, and only below Android M.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            fetchSplashAD()
        }
    }

    private fun fetchSplashAD() {
        fetchSplashADTime = System.currentTimeMillis()
    }
}
