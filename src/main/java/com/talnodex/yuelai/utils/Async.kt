package com.talnodex.yuelai.utils

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * doAsync { ... uiThread { ... } }：任务在后台线程执行，uiThread 中的代码投递到主线程；
 * 接收者(如 Fragment)已被回收时 uiThread 不再执行。
 */
class AsyncContext<T>(val weakRef: WeakReference<T>)

private val asyncExecutor: ExecutorService = Executors.newCachedThreadPool()

fun <T> T.doAsync(task: AsyncContext<T>.() -> Unit): Future<*> {
    val context = AsyncContext(WeakReference(this))
    return asyncExecutor.submit(Runnable {
        try {
            context.task()
        } catch (e: Throwable) {
            Logger.e("doAsync", "后台任务异常: $e")
        }
    })
}

fun <T> AsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f(ref)
    } else {
        Handler(Looper.getMainLooper()).post { f(ref) }
    }
    return true
}
