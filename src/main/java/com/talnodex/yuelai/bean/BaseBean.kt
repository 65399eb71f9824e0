package com.talnodex.yuelai.bean

/**
 * 列表返回的外层(Gson 填充)。list 的元素类型去掉可空,BaseBean<BookBean?> 的 list 也是 List<BookBean>?。
 */
class BaseBean<out T> {
    val list: List<T & Any>? = null

    override fun toString(): String {
        return "BaseBean(list=$list)"
    }
}
