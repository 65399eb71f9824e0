package com.talnodex.yuelai.bean

/**
 * renew.php 的返回,rdatas 由 SafeUtil.parseRenew 解析为 UpdateBean。
 */
class RenewBean {
    var rdatas: String? = null
}
