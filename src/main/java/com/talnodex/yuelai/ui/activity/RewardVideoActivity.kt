/*
 * Loads one rewarded video ad for the given ad id and shows it as soon as it has loaded. The
 * reward callback only sets a flag, and the close callback turns that flag into RESULT_OK and
 * finishes. So an earned reward is reported only once the ad is closed. Load or show errors leave
 * the page open with a message.
 */
package com.talnodex.yuelai.ui.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.sjm.sjmsdk.ad.SjmAdError
import com.sjm.sjmsdk.ad.SjmRewardVideoAd
import com.sjm.sjmsdk.ad.SjmRewardVideoAdListener
import com.talnodex.yuelai.R
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.utils.ToastUtils

/**
 * 激励视频。extra "adId" 是广告位 id（InitBean.adsList.incentive.appid），请求码 204。
 * 只有广告回调发放奖励后才以 RESULT_OK 关闭；无广告或中途关闭时不带结果返回。
 */
class RewardVideoActivity : BaseActivity() {
    private lateinit var rewardVideoAd: SjmRewardVideoAd
    /**
     * Set by onSjmAdReward and read in onSjmAdClose; if it is still false at close, the activity
     * finishes with no result.
     */
    private var rewarded = false

    override fun getStateView(): View? = findViewById(R.id.top_view_state)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_video)
        findViewById<TextView>(R.id.top_title).text = "看视频去广告"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        // A missing extra becomes an empty id, which is still handed to the SDK.
        val adId = intent.getStringExtra("adId") ?: ""
        rewardVideoAd = SjmRewardVideoAd(mActivity, adId, object : SjmRewardVideoAdListener {
            override fun onSjmAdLoaded(p0: String?) {
                rewardVideoAd.showAD(mActivity)
            }

            override fun onSjmAdError(p0: SjmAdError?) {
                noAd()
            }

            override fun onSjmAdVideoCached() {}
            override fun onSjmAdShow() {}
            override fun onSjmAdClick() {}

            override fun onSjmAdClose() {
                if (rewarded) {
                    setResult(Activity.RESULT_OK)
                }
                // Closing finishes even without a reward, so a user who leaves early returns the
                // default RESULT_CANCELED.
                finish()
            }

            override fun onSjmAdShowError(p0: SjmAdError?) {
                noAd()
            }

            override fun onSjmAdReward(p0: String?) {
                rewarded = true
            }

            override fun onSjmAdExpose() {}
            override fun onSjmAdVideoComplete() {}
            override fun onSjmAdTradeId(p0: String?, p1: String?, p2: Boolean) {}
        })
        rewardVideoAd.loadAd()
    }

    private fun noAd() {
        findViewById<TextView>(R.id.tv_ad_state).text = "暂无视频，请稍后再试"
        ToastUtils.showMessage(mActivity, "暂无视频，请稍后再试")
    }

    override fun click(v: View?, arg: Int) {
        if (v!!.id == R.id.top_back) {
            finish()
        }
    }
}
