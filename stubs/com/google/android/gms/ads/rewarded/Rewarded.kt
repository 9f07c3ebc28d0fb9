// Stand-in for Google Mobile Ads' rewarded ads (com.google.android.gms.ads.rewarded), which are
// not served here: only the members that AdmobAds calls. No rewarded ad ever loads, so every load
// reports failure to its callback and isLoaded stays false.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.ERROR_CODE_NO_FILL

class RewardedAd(context: Context, adUnitId: String) {
    val isLoaded: Boolean = false

    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        callback.onRewardedAdFailedToLoad(ERROR_CODE_NO_FILL)
    }

    fun show(activity: Activity, callback: RewardedAdCallback) {
        callback.onRewardedAdFailedToShow(ERROR_CODE_NO_FILL)
    }
}

open class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
    open fun onRewardedAdFailedToLoad(errorCode: Int) {}
}

abstract class RewardedAdCallback {
    open fun onRewardedAdOpened() {}
    open fun onRewardedAdClosed() {}
    abstract fun onUserEarnedReward(rewardItem: RewardItem)
    open fun onRewardedAdFailedToShow(errorCode: Int) {}
}

interface RewardItem
