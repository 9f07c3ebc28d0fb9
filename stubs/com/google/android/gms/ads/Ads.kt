// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served here: only the
// members that AdmobAds calls. No ad ever loads: every load reports failure to its listener, the
// banner is an empty view, and nothing is ever shown.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

/** Error code given to every failed load: the network had no ad to fill the request. */
const val ERROR_CODE_NO_FILL = 3

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete()
    }
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize private constructor() {
    companion object {
        val SMART_BANNER = AdSize()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
    open fun onAdImpression() {}
}

/** A banner that never gets an ad, so it stays empty. */
class AdView(context: Context) : View(context) {
    var adUnitId: String = ""
    var adSize: AdSize? = null

    fun loadAd(request: AdRequest) {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), 0)
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String = ""
    var adListener: AdListener = AdListener()
    val isLoaded: Boolean = false

    fun loadAd(request: AdRequest) {
        adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL)
    }

    fun show() {}
}
