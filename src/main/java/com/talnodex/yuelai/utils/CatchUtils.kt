package com.talnodex.yuelai.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.talnodex.yuelai.bean.InitBean
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.bean.WebsiteRuleBean

/**
 * 本地持久化(SharedPreferences)：用户、启动配置、站源规则、界面参数、看广告时间、阅读模式、头像。
 */
class CatchUtils {

    //界面参数：moduleSite 为上次选中的模块(0小说 1漫画 2影视 3听书)
    class AppParams {
        var moduleSite: Int = 0
    }

    companion object {
        private const val SP_NAME = "catch_sp"
        private const val KEY_USER = "user"
        private const val KEY_APP_CONFIG = "app_config"
        private const val KEY_RULE = "rule_"
        private const val KEY_APP_PARAMS = "app_params"
        private const val KEY_AD_TIME = "ad_time"
        private const val KEY_READ_MODEL = "read_model"
        private const val KEY_ICON = "icon_"

        private var sp: SharedPreferences? = null
        private val gson = Gson()
        //按类型("book"/"comic"/"video")缓存的规则列表
        private val rules = HashMap<String, List<WebsiteRuleBean>>()

        //界面参数，setAppParams 时同步写入
        @JvmField
        var appParams: AppParams = AppParams()

        //最近一次看完激励视频的时间(秒)
        @JvmField
        var adTime: Long = 0

        fun init(context: Context) {
            sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            appParams = fromJson(sp!!.getString(KEY_APP_PARAMS, null), AppParams::class.java) ?: AppParams()
            adTime = sp!!.getLong(KEY_AD_TIME, 0)
        }

        private fun <T> fromJson(json: String?, cls: Class<T>): T? {
            if (json == null || json == "") return null
            return try {
                gson.fromJson(json, cls)
            } catch (e: Exception) {
                null
            }
        }

        //用户：没有缓存时返回未登录的空用户
        fun getUser(): User {
            return fromJson(sp?.getString(KEY_USER, null), User::class.java) ?: User()
        }

        fun setUser(user: User) {
            sp?.edit()?.putString(KEY_USER, gson.toJson(user))?.apply()
        }

        //启动配置：没有缓存时返回空配置
        fun getAppConfig(): InitBean {
            return fromJson(sp?.getString(KEY_APP_CONFIG, null), InitBean::class.java) ?: InitBean()
        }

        fun setAppConfig(initBean: InitBean) {
            sp?.edit()?.putString(KEY_APP_CONFIG, gson.toJson(initBean))?.apply()
        }

        //保存某类型的全部站源规则
        @Synchronized
        fun setAppRule(type: String, list: List<WebsiteRuleBean>) {
            rules[type] = ArrayList(list)
            sp?.edit()?.putString(KEY_RULE + type, gson.toJson(list))?.apply()
        }

        //某类型的全部站源规则
        @Synchronized
        fun getAppRule(type: String): List<WebsiteRuleBean> {
            val cached = rules[type]
            if (cached != null) {
                return cached
            }
            var list: List<WebsiteRuleBean> = ArrayList()
            val json = sp?.getString(KEY_RULE + type, null)
            if (json != null) {
                try {
                    list = gson.fromJson(json, object : TypeToken<List<WebsiteRuleBean>>() {}.type)
                } catch (e: Exception) {
                    Logger.e("CatchUtils", "规则解析异常: $e")
                }
            }
            rules[type] = list
            return list
        }

        //按站源 id 取规则；没有该站源时返回空规则(各字段为默认值，name 为 "")
        fun getOneRule(webId: Int, type: String): WebsiteRuleBean {
            for (rule in getAppRule(type)) {
                if (rule.id == webId) {
                    return rule
                }
            }
            return WebsiteRuleBean()
        }

        fun getAppParams(): AppParams {
            return appParams
        }

        fun setAppParams(moduleSite: Int) {
            appParams.moduleSite = moduleSite
            sp?.edit()?.putString(KEY_APP_PARAMS, gson.toJson(appParams))?.apply()
        }

        //记录看完激励视频的时间(秒)
        fun lookAdTime(time: Long) {
            adTime = time
            sp?.edit()?.putLong(KEY_AD_TIME, time)?.apply()
        }

        fun getAdTime(): Long {
            return adTime
        }

        //阅读模式：true 为漫画内阅读，false 为原网页阅读
        fun setReadModel(model: Boolean) {
            sp?.edit()?.putBoolean(KEY_READ_MODEL, model)?.apply()
        }

        fun getReadModel(): Boolean {
            return sp?.getBoolean(KEY_READ_MODEL, true) ?: true
        }

        //按用户 id 读取本地保存的头像
        fun getIconFromTel(id: Int): String {
            return sp?.getString(KEY_ICON + id, "") ?: ""
        }
    }
}
