/*
 * Hosts the app's main screen: three tab fragments switched by a radio group, a banner that
 * resumes the latest reading record, and the app-update flow. onCreate reads the installed version
 * name, builds the tabs and requests missing permissions through initView, queues an update prompt
 * and fetches site rules for each module enabled in QUtils.mModuleSwitch. Update prompts go out as
 * codes 2000/2001 to the handler stored under "main", the key addHandler returns, and dealMessage
 * answers those codes by delaying showUpdateWindow, which compares versions before showing
 * UpdateDialog. Install requests (1012) pass through installApkO, which may detour to the
 * unknown-sources settings screen and resume in onActivityResult.
 */
package com.talnodex.yuelai.ui.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.UpdateBean
import com.talnodex.yuelai.bean.WebSiteBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.comic.ui.ComicReadActivity
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.RequestBean
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.services.CatchService
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.ui.fragment.FragmentFind
import com.talnodex.yuelai.ui.fragment.FragmentMine
import com.talnodex.yuelai.ui.fragment.FragmentShelf
import com.talnodex.yuelai.ui.view.UpdateDialog
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.StatusBarUtil
import com.umeng.umlink.MobclickLink
import com.umeng.umlink.UMLinkListener
import java.io.File
import java.io.Serializable

@Suppress("DEPRECATION")
class MainActivity : BaseActivity() {
    /**
     * The index in this list is the tab position the radio listener uses: 0 is FragmentShelf, 1
     * FragmentFind, 2 FragmentMine; addFragment adds them in this order and hideFragment hides
     * each one.
     */
    private val listFragment = arrayListOf<BaseFragment>(
        FragmentShelf(),
        FragmentFind(),
        FragmentMine()
    )
    private var position = -1
    /**
     * The newest reading record, or null when neither history has entries; both the banner and the
     * record_read click depend on it.
     */
    private var readBook: BookBean? = null
    /**
     * Copied from readBook's book_read_type: 1 opens BookReadActivity, 2 opens ComicReadActivity,
     * and any other value opens nothing.
     */
    private var endReadType = 0
    private var isContinue = true
    private var updateDialog: UpdateDialog? = null
    /**
     * Stays "1" if the package lookup fails, so any server version above 1 then counts as newer in
     * showUpdateWindow.
     */
    private var versionName = "1"

    /**
     * Picks the device id for RequestBean: the MAC from QUtils when READ_PHONE_STATE is not
     * granted, otherwise the IMEI; if reading the IMEI throws, deviceId keeps whatever value it
     * already had.
     */
    fun setAppPhoneId() {
        if (ActivityCompat.checkSelfPermission(
                mActivity!!, Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            RequestBean.deviceId = QUtils.getMac(mActivity!!)
        } else {
            try {
                RequestBean.deviceId = QUtils.getIMEI(mActivity!!)
            } catch (e: Exception) {
            }
        }
    }

    override fun getStateView(): View {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        try {
            val packageManager = packageManager
            val packageInfo =
                packageManager.getPackageInfo(packageName, 0)
            versionName = packageInfo.versionName
            println("Version Name: $versionName")
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // Adds the three fragments, requests missing permissions and checks the initial tab.
        initView()
        // A pending renew takes precedence: the init update (2000) is only considered when
        // QUtils.renew is null.
        if (QUtils.renew != null) {
            QUtils.handlers["main"]!!.sendEmptyMessage(2001)
        } else if (QUtils.initBean != null && QUtils.initBean!!.updateBean != null) {
            QUtils.handlers["main"]!!.sendEmptyMessage(2000)
        }

        // After 2000 ms, hands the launch intent's data and the install params to MobclickLink,
        // both reporting to umlinkAdapter.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                MobclickLink.handleUMLinkURI(mActivity, intent.data, umlinkAdapter)
                MobclickLink.getInstallParams(this@MainActivity, umlinkAdapter)
            }
        }, 2000)

        // 继续阅读：最新的一条小说/漫画阅读记录(_id 最大即最新加入)
        readBook = (SqlDataUtils.selectReadHistory("1") + SqlDataUtils.selectReadHistory("2")).maxByOrNull { it.id }
        // The banner appears only when a record exists; its text is the name and new_chapter
        // separated by two spaces.
        readBook?.let {
            endReadType = it.book_read_type
            findViewById<TextView>(R.id.record_title).text = "${it.name}  ${it.new_chapter}"
            findViewById<View>(R.id.read_record_layout).visibility = View.VISIBLE
        }
        findViewById<View>(R.id.record_close).setOnClickListener(MyClick())
        findViewById<View>(R.id.record_read).setOnClickListener(MyClick())
        // The banner hides itself after 60000 ms unless record_close hid it sooner; onDestroy
        // removes this callback if it has not run.
        mHandler.postDelayed(object : Runnable {
            override fun run() {
                val layout = findViewById<ConstraintLayout>(R.id.read_record_layout)
                layout.visibility = View.GONE
            }
        }, 60000)

        mHandler.postDelayed(object : Runnable {
            override fun run() {
                MobclickLink.getInstallParams(this@MainActivity, umlinkAdapter)
            }
        }, 2000)

        // Each module flag equal to 1 starts its own rule download; with mModuleSwitch null no
        // rules are fetched here.
        if (QUtils.mModuleSwitch != null){
            if (QUtils.mModuleSwitch!!.book == 1){
                getBookRuleData()
            }
            if (QUtils.mModuleSwitch!!.comic == 1){
                getComicRuleData()
            }
            if (QUtils.mModuleSwitch!!.vod == 1){
                getVideoRuleData()
            }
            if (QUtils.mModuleSwitch!!.music == 1){

            }
        }
    }

    /**
     * Requests book site rules with an empty parameter map. On success it gives the list to
     * CatchUtils under "book", calls getOneRule(1, "book"), then stores one WebSiteBean per rule
     * through SqlDataUtils.addWebsite, mapping init to web_state and star to web_score. A failure
     * is ignored.
     */
    private fun getBookRuleData(){
        val map = LinkedHashMap<String, Any>()
        RClient.getImpl(mActivity!!).getWebRule(
            map,object :ResponseCallBack<BaseBean<WebsiteRuleBean>>{
            override fun success(resultBean: BaseBean<WebsiteRuleBean>?) {
                CatchUtils.setAppRule("book", resultBean!!.list!!)
                CatchUtils.getOneRule(1, "book")
                for (websiteRuleBean in resultBean.list!!) {
                    val bookSourceBean = WebSiteBean()
                    bookSourceBean.id = websiteRuleBean.id.toLong()
                    bookSourceBean.web_name = websiteRuleBean.name
                    bookSourceBean.web_url = websiteRuleBean.url
                    bookSourceBean.web_state = websiteRuleBean.init
                    bookSourceBean.web_score = websiteRuleBean.star
                    SqlDataUtils.addWebsite(bookSourceBean)
                }
            }

            override fun fail(msg: String?) {
            }
        }
        )
    }

    /**
     * Same flow as getBookRuleData for comic rules: registered under "comic" and also written to
     * the website table.
     */
    private fun getComicRuleData(){
        val map = LinkedHashMap<String, Any>()
        RClient.getImpl(mActivity!!).getComicRule(
            map,object :ResponseCallBack<BaseBean<WebsiteRuleBean>>{
            override fun success(resultBean: BaseBean<WebsiteRuleBean>?) {
                CatchUtils.setAppRule("comic", resultBean!!.list!!)
                CatchUtils.getOneRule(1, "comic")
                for (websiteRuleBean in resultBean.list!!) {
                    val bookSourceBean = WebSiteBean()
                    bookSourceBean.id = websiteRuleBean.id.toLong()
                    bookSourceBean.web_name = websiteRuleBean.name
                    bookSourceBean.web_url = websiteRuleBean.url
                    bookSourceBean.web_state = websiteRuleBean.init
                    bookSourceBean.web_score = websiteRuleBean.star
                    SqlDataUtils.addWebsite(bookSourceBean)
                }
            }

            override fun fail(msg: String?) {
            }
        }
        )
    }

    /**
     * Video rules are only registered with CatchUtils under "video"; unlike book and comic,
     * nothing is written through SqlDataUtils.
     */
    private fun getVideoRuleData(){
        val map = LinkedHashMap<String, Any>()
        RClient.getImpl(mActivity!!).getVideoRule(
            map,object :ResponseCallBack<BaseBean<WebsiteRuleBean>>{
            override fun success(resultBean: BaseBean<WebsiteRuleBean>?) {
                CatchUtils.setAppRule("video", resultBean!!.list!!)
                CatchUtils.getOneRule(1, "video")
            }

            override fun fail(msg: String?) {
            }
        }
        )
    }

    /**
     * Main-looper handler for the delayed UI tasks; onDestroy removes all its callbacks.
     */
    private var mHandler = Handler(Looper.getMainLooper())

    protected override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.record_close -> {
                val layout = findViewById<ConstraintLayout>(R.id.read_record_layout)
                layout.visibility = View.GONE
            }
            R.id.record_read ->
                if (readBook != null && readBook!!.chapter_list_url != "") {
                    var intent: Intent? = null
                    if (endReadType == 1) {
                        intent = Intent(mActivity, BookReadActivity::class.java)
                        intent.putExtra("book", readBook as Serializable)
                    } else if (endReadType == 2) {
                        intent = Intent(mActivity, ComicReadActivity::class.java)
                        intent.putExtra("comic", readBook as Serializable)
                    }
                    if (intent != null) {
                        startActivity(intent)
                    }
                }
        }
    }

    protected override fun dealMessage(msg: Message) {
        when (msg.what) {
            // With arg2 == 2, CatchService is stopped and then started again, so the new start
            // carries the text of msg.obj as its "name" extra.
            3007 -> if (msg.arg2 == 2) {
                stopService(Intent(mActivity, CatchService::class.java))
                val intent = Intent(
                    mActivity,
                    CatchService::class.java
                )
                intent.putExtra("name", msg.obj.toString())
                startService(intent)
                mHandler.postDelayed(Runnable { }, 1000 * 10)
            }
            1013 -> finish()
            1012 -> {
                // Installs only when QUtils returns an APK path; a null path leaves the message
                // without effect.
                val downloadApkPath = QUtils.getApkPath(mActivity)
                if (downloadApkPath != null) {
                    installApkO(mActivity, downloadApkPath)
                }
            }
            // Both update codes wait 2000 ms before calling showUpdateWindow; 2000 uses the init
            // update bean and 2001 the renew bean.
            2000 -> if (QUtils.initBean!!.updateBean != null) {
                mHandler.postDelayed(object : Runnable {
                    override fun run() {
                        showUpdateWindow(QUtils.initBean!!.updateBean!!)
                    }
                }, 2000)
            }
            2001 -> if (QUtils.renew != null) {
                mHandler.postDelayed(object : Runnable {
                    override fun run() {
                        showUpdateWindow(QUtils.renew!!)
                    }
                }, 2000)
            }
        }
    }

    fun initView() {
        // Only permissions not yet granted are requested, in one batch with request code 123; when
        // all are granted no request is made.
        val permissionsList =
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        val temPermissionsList = ArrayList<String>()
        for (permission in permissionsList) {
            val checkPermission = ContextCompat.checkSelfPermission(this, permission)
            if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                temPermissionsList.add(permission)
            }
        }
        StatusBarUtil.StatusBarLightMode(mActivity!!)
        // addFragment runs before the listener and the check below, so the fragments are already
        // added when showFragment first runs.
        addFragment()
        if (temPermissionsList.size != 0) {
            ActivityCompat.requestPermissions(this, temPermissionsList.toTypedArray(), 123)
        }
        val group = findViewById<RadioGroup>(R.id.layout_rg)
        group.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // Any checked id other than rb_find and rb_home maps to 0, the FragmentShelf tab;
                // switching to position 2 also sends 1007 to the "mine" handler when one is
                // registered.
                var position = 0
                when (checkedId) {
                    R.id.rb_find -> position = 1
                    R.id.rb_home -> position = 2
                }
                showFragment(listFragment[position])
                if (position == 2) {
                    if (QUtils.handlers["mine"] != null) {
                        QUtils.handlers["mine"]!!.sendEmptyMessage(1007)
                    }
                }
            }
        })
        val view = findViewById<RadioGroup>(R.id.layout_rg)
        // Checks the group's second child, which fires the listener above and shows the matching
        // fragment.
        view.check(findViewById<RadioGroup>(R.id.layout_rg).getChildAt(1).id)
    }

    /**
     * Adds every fragment of listFragment to main_fragment and hides them all in one transaction,
     * so none is visible until showFragment runs.
     */
    private fun addFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        // Fragments restored after a recreation give way to this activity's own list.
        for (restored in supportFragmentManager.fragments) {
            transaction.remove(restored)
        }
        val listSize = listFragment.size
        for (i in 0 until listSize) {
            transaction.add(R.id.main_fragment, listFragment[i])
        }
        hideFragment(transaction)
        transaction.commit()
    }

    /**
     * Hides all tabs and shows the given one in a single transaction, so after each commit only
     * that fragment of listFragment is visible.
     */
    fun showFragment(fragment: Fragment?) {
        val transaction = supportFragmentManager.beginTransaction()
        hideFragment(transaction)
        transaction.show(fragment!!)
        transaction.commit()
    }

    private fun hideFragment(transaction: FragmentTransaction) {
        val listSize = listFragment.size
        for (i in 0 until listSize) {
            if (listFragment[i] != null) {
                transaction.hide(listFragment[i])
            }
        }
    }

    /**
     * Returns "main", the same key onCreate uses to fetch the handler it sends 2000/2001 to.
     */
    protected override fun addHandler(): String {
        return "main"
    }

    /**
     * Time of the last back press that showed the exit toast; 0 until the first press.
     */
    private var mExitTime: Long = 0
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // When the init update has force == 2 and isUpdate == 2, every key event returns false
        // here, skipping both exit() and the superclass handling.
        if (QUtils.initBean?.updateBean?.force == 2) {
            if (QUtils.initBean?.updateBean?.isUpdate == 2) {
                return false
            }
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first event of a press counts; auto-repeat events with repeatCount above 0
            // fall through to super.
            if (event!!.repeatCount == 0) {
                exit()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Two back presses within 2000 ms finish the activity. Example: a press at t=0 shows the toast
     * and stores 0; a press at t=1500 finishes, while one at t=2500 shows the toast again and
     * starts a new window.
     */
    fun exit() {
        if (System.currentTimeMillis() - mExitTime > 2000) {
            Toast.makeText(mActivity, "再按一次退出程序", Toast.LENGTH_SHORT).show()
            mExitTime = System.currentTimeMillis()
        } else {
            finish()
        }
    }

    /**
     * On Android 8.0 and later the install proceeds only if the app may request package installs;
     * otherwise the unknown-sources settings screen opens and onActivityResult retries on
     * REQUEST_INSTALL.
     */
    private fun installApkO(context: Context, downloadApkPath: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android 8.0安装应用适配
            val haveInstallPermission: Boolean
            haveInstallPermission =
                packageManager.canRequestPackageInstalls() //8.0 先判断有没有安装权限 没有则跳转进行权限管理 , 有则进入安装界面. 
            if (haveInstallPermission) {
                installApk(context, downloadApkPath)
            } else {
                startInstallPermissionSettingActivity()
            }
        } else {
            installApk(context, downloadApkPath)
        }
    }

    private fun installApk(context: Context, downloadApk: String) {

        val intent = Intent(Intent.ACTION_VIEW)
        val apkFile = File(downloadApk)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //包名.provider
            val contentUri =
                FileProvider.getUriForFile(context, packageName + ".provider", apkFile)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
        } else {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive")
        }
        context.startActivity(intent)
    }

    /**
     * Returns 1, -1 or 0 by comparing numeric groups left to right after padding the shorter list
     * with zeros. Example: "1.10.2" vs "1.9" gives [1,10,2] vs [1,9,0]; at index 1, 10 > 9, so 1.
     * "2.0" vs "2" gives 0, and strings without digits count as all zeros. A digit group beyond
     * Int range makes toInt throw NumberFormatException.
     */
    fun compareVersions(version1: String, version2: String): Int {
        // 将版本号按非数字字符分割成数组
        val v1Parts = version1.split("[^0-9]+".toRegex()).filter { it.isNotEmpty() }.map { it.toInt() }
        val v2Parts = version2.split("[^0-9]+".toRegex()).filter { it.isNotEmpty() }.map { it.toInt() }

        // 将数组补齐到相同长度
        val maxLength = maxOf(v1Parts.size, v2Parts.size)
        val v1Normalized = v1Parts + List(maxLength - v1Parts.size) { 0 }
        val v2Normalized = v2Parts + List(maxLength - v2Parts.size) { 0 }

        // 逐级比较版本数字
        for (i in v1Normalized.indices) {
            if (v1Normalized[i] > v2Normalized[i]) {
                return 1 // 版本 1 大
            } else if (v1Normalized[i] < v2Normalized[i]) {
                return -1 // 版本 2 大
            }
        }

        return 0 // 版本相等
    }

    /**
     * Shows UpdateDialog only when the server version is newer than versionName and isUpdate == 2;
     * for example ver "2.1.0" against installed "2.0.5" returns 1 at index 1. The dialog can be
     * cancelled unless isForce is set, and it is kept so onDestroy can dismiss it.
     */
    private fun showUpdateWindow(model: UpdateBean) {
        if (compareVersions(model!!.ver, versionName) == 1 && model!!.isUpdate == 2) {
            updateDialog = UpdateDialog(mActivity!!, model)
            updateDialog!!.setCancelable(!model.isForce)
            updateDialog!!.onShow()
        }
    }

    /**
     * Dismisses a showing update dialog and drops every pending mHandler task, including the
     * banner hide and the delayed update prompts, before the superclass teardown.
     */
    override fun onDestroy() {
        if (updateDialog != null && updateDialog!!.isShowing) {
            updateDialog!!.dismiss()
        }
        mHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Opens the system page where the user lets this package install unknown apps; the result
     * returns with REQUEST_INSTALL.
     */
    private fun startInstallPermissionSettingActivity() {
        val intent: Intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:$packageName")
        )
        startActivityForResult(intent, REQUEST_INSTALL)
    }

    companion object {

        private const val REQUEST_INSTALL = 200
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is checked before requestCode, so a 3005 result is handled first whatever the
        // request was.
        if (resultCode == 3005) {
            QUtils.handlers["shelf_cartoon"]?.sendEmptyMessage(3003)
        } else if (requestCode == 2003) {
            // A result for request 2003 refreshes each shelf handler that is registered; absent
            // handlers are skipped by the safe calls.
            QUtils.handlers["shelf_book"]?.sendEmptyMessage(1000)
            QUtils.handlers["shelf_cartoon"]?.sendEmptyMessage(3003)
            QUtils.handlers["shelf_video"]?.sendEmptyMessage(1000)
        } else if (requestCode == REQUEST_INSTALL) {
            // Retries the install only if the permission is now granted, reading the APK path from
            // QUtils again.
            if (packageManager.canRequestPackageInstalls()){
                installApkO(this,QUtils.getApkPath(mActivity!!)!!)
            }
        }
    }

    /**
     * Receives link callbacks from MobclickLink; onLink ignores both the link and its parameters.
     */
    var umlinkAdapter: com.umeng.umlink.UMLinkListener = object : UMLinkAdapter() {
        override fun onLink(link: String, map: HashMap<String, String>) {
        }
    }

    /**
     * setIntent makes later reads of intent return the new one; its link data is handled at once,
     * and install params are fetched 2000 ms later through getHandler().
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        MobclickLink.handleUMLinkURI(this, intent?.data, umlinkAdapter)
        getHandler().postDelayed(object : Runnable{
            override fun run() {
                MobclickLink.getInstallParams(this@MainActivity, umlinkAdapter)
            }
        }, 2000)
    }
}
