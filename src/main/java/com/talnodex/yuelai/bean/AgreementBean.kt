/*
 * Holds two text fields, both starting as empty strings, not null.
 */
package com.talnodex.yuelai.bean

/**
 * init/txt 的返回:用户协议与隐私政策。
 */
class AgreementBean {
    var agreement: String = ""
    var privacy: String = ""
}
