package com.talnodex.yuelai.bean

/**
 * init/index 返回的启动配置(Gson 填充,以 JSON 缓存在 ACache "initstr")。
 */
class InitBean {
    var open: ModuleSwitchBean? = null//模块开关
    var updateBean: UpdateBean? = null//版本更新
    var adsTime: Int = 0//看激励视频后免广告的秒数
    var adsList: AdsListBean? = null//广告位配置
    var shareText: String? = null//分享文案
    var shareUrl: String? = null//分享链接
    var statsAppKey: String? = null//统计 appkey

    class AdsListBean {
        var readLast: AdBean? = null//阅读页章节末尾
        var incentive: AdBean? = null//激励视频
    }

    class AdBean {
        var type: Int = 0//3 显示看视频/开通VIP提示
        var appid: String = ""//广告位 id
    }

    override fun toString(): String {
        return "InitBean(open=$open, updateBean=$updateBean, adsTime=$adsTime, shareText=$shareText, shareUrl=$shareUrl, statsAppKey=$statsAppKey)"
    }
}
