/*
 * Pairs an email with a key, both empty strings until assigned.
 */
package com.talnodex.yuelai.bean

/**
 * user/pass_code 的返回:邮箱验证码的凭据。
 */
class EmailKeyDataBean {
    var email: String = ""
    var key: String = ""
}
