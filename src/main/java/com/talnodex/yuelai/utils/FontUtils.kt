package com.talnodex.yuelai.utils

import android.widget.TextView

object FontUtils {
    //文字加粗
    fun setTextBold(textView: TextView) {
        textView.paint.isFakeBoldText = true
        textView.invalidate()
    }

    //去掉 script/style 块与全部 HTML 标签，并去掉首尾空白
    fun delHTMLTag(htmlStr: String): String {
        return htmlStr
            .replace(Regex("<script[^>]*?>[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), "")
            .replace(Regex("<style[^>]*?>[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), "")
            .replace(Regex("<[^>]+>"), "")
            .trim()
    }
}
