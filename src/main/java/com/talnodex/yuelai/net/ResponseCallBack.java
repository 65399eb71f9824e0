package com.talnodex.yuelai.net;

/**
 * 接口请求回调：ServiceImpl 在主线程调用 success(data) 或 fail(msg)。
 */
public interface ResponseCallBack<T> {
    void success(T resultBean);

    void fail(String msg);
}
