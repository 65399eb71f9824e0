package com.talnodex.yuelai.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * 应用前后台切换监听：按已启动(started)的 Activity 数量判断。
 */
class AppFrontBackHelper {
    private var listener: OnAppStatusListener? = null
    private var activityStartCount = 0

    fun register(application: Application, listener: OnAppStatusListener) {
        this.listener = listener
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
    }

    private val activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {
            activityStartCount++
            //数值从0变到1，说明是从后台切到前台
            if (activityStartCount == 1) {
                listener?.onFront()
            }
        }

        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {
            activityStartCount--
            //数值从1变到0，说明是从前台切到后台
            if (activityStartCount == 0) {
                listener?.onBack()
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    interface OnAppStatusListener {
        fun onFront()
        fun onBack()
    }
}
