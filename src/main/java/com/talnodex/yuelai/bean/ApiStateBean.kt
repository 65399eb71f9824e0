/*
 * Carries one integer status, which reads 0 until something assigns it.
 */
package com.talnodex.yuelai.bean

/**
 * state.php 的返回:主域名状态。
 */
class ApiStateBean {
    var state: Int = 0
}
