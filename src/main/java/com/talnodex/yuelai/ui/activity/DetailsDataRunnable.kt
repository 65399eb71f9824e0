package com.talnodex.yuelai.ui.activity

import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.utils.WebDataUtils

/**
 * 获取详情数据
 * Runs off the UI thread: finds the book on its source site with the rule and fills
 * activity.mBook (author, cover, intro, state, catalogue url, newest chapter), then shows it.
 */
class DetailsDataRunnable(
    private val activity: BookDetailsActivity,
    private val rule: WebsiteRuleBean,
) : Runnable {
    override fun run() {
        WebDataUtils.getWebDataByRule(rule, activity.mBook.name, activity.mBook)
        activity.runOnUiThread { activity.setShowData() }
    }
}
