/*
 * Wraps the Google Mobile Ads SDK so callers can show banner, interstitial and rewarded ads with
 * one call each. Construction starts the SDK and begins loading one rewarded and one interstitial
 * ad, using test or live unit IDs according to inDevelopment. The show methods check whether an ad
 * is loaded. After an ad closes, a new one is loaded and advertiseEvent is notified. When no ad is
 * ready, AD_NOT_LOADED is reported at once, so the caller can carry on without waiting.
 */
package com.draratix.hdwallpapers.others

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.draratix.hdwallpapers.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * If showPopupRewardsAd is called, context must be an AppCompatActivity, because it is cast to one
 * there.
 */
class AdmobAds(private val context: Context, val inDevelopment: Boolean = false) {

  private lateinit var mInterstitialAd: InterstitialAd

  /**
   * Optional listener; while it is null, every close and not-loaded outcome is dropped.
   */
  var advertiseEvent: AdvertiseEvent? = null

  /**
   * Replaced with a fresh instance by initPopupRewardsAd after each close.
   */
  private lateinit var rewardedAd: RewardedAd

  init {

    // The completion callback is empty, so the ad loads below start without waiting for
    // initialization to finish.
    MobileAds.initialize(context) { }
    initPopupRewardsAd()
    initPopupInterstitialAd()

  }

  /**
   * Creates the rewarded ad and starts loading it.
   */
  private fun initPopupRewardsAd() {

    if (inDevelopment) {
      rewardedAd = RewardedAd(context, context.getString(R.string.DG_AD_POPUP_REWARDS_ID_TEST))
    } else {
      rewardedAd = RewardedAd(context, context.getString(R.string.DG_AD_POPUP_REWARDS_ID_LIVE))
    }

    val adLoadCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
      override fun onRewardedAdLoaded() {
        super.onRewardedAdLoaded()
      }

      override fun onRewardedAdFailedToLoad(errorCode: Int) {
        super.onRewardedAdFailedToLoad(errorCode)
        // Ad failed to load.
        Log.e("DG_LOG", "POPUP VIDEO AD FAILED: $errorCode")
      }
    }

    // Loading is asynchronous, and isLoaded stays false until it succeeds. A failure is only
    // logged and not retried, so showPopupRewardsAd then falls back to the interstitial.
    rewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)
  }

  /**
   * Creates the interstitial ad, reloading it each time it is closed.
   */
  private fun initPopupInterstitialAd() {

    mInterstitialAd = InterstitialAd(context)

    if (inDevelopment) mInterstitialAd.adUnitId =
      context.getString(R.string.DG_AD_POPUP_INTERSTITIAL_ID_TEST)
    else mInterstitialAd.adUnitId = context.getString(R.string.DG_AD_POPUP_INTERSTITIAL_ID_LIVE)

    mInterstitialAd.adListener = object : AdListener() {
      override fun onAdLoaded() {
        super.onAdLoaded()
      }

      override fun onAdFailedToLoad(errorCode: Int) {
        super.onAdFailedToLoad(errorCode)
        Log.e("DG_LOG", "POPUP INTERSTITIAL AD FAILED: $errorCode")
      }

      override fun onAdOpened() {
        super.onAdOpened()
      }

      override fun onAdClicked() {
        super.onAdClicked()
      }

      override fun onAdLeftApplication() {
        super.onAdLeftApplication()
      }

      // Reloads first so the next showPopupInterstitialAd has an ad, then tells the listener the
      // flow ended.
      override fun onAdClosed() {
        super.onAdClosed()
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        advertiseEvent?.adClosed(AdEvent.AD_CLOSED, AdType.AD_INTERSTITIAL)
      }

      override fun onAdImpression() {
        super.onAdImpression()
      }
    }

    mInterstitialAd.loadAd(AdRequest.Builder().build())
  }

  /**
   * Show new footer AdView
   */
  fun showBannerAd(adContainer: LinearLayout) {

    // Each call adds another AdView, so calling twice stacks two banners in the same container.
    val adView = AdView(context)

    if (inDevelopment) adView.adUnitId =
      context.getString(R.string.DG_AD_FOOTER_BANNER_ID_TEST)
    else adView.adUnitId = context.getString(R.string.DG_AD_FOOTER_BANNER_ID_LIVE)

    adView.adSize = AdSize.SMART_BANNER
    adView.setBackgroundColor(Color.WHITE)
    adView.loadAd(AdRequest.Builder().build())
    adContainer.addView(adView)
  }

  fun showPopupInterstitialAd() {

    // When nothing is loaded, the listener is told synchronously instead of the call silently
    // doing nothing.
    if (mInterstitialAd.isLoaded) mInterstitialAd.show() else
      advertiseEvent?.adClosed(AdEvent.AD_NOT_LOADED, AdType.AD_INTERSTITIAL)
  }

  /**
   * Show new popup rewards ad.
   */
  fun showPopupRewardsAd() {

    // In the fallback the interstitial is shown, and its close is reported as AD_INTERSTITIAL, not
    // AD_REWARD.
    if (rewardedAd.isLoaded) {

      // The cast throws ClassCastException if the context is not an AppCompatActivity.
      rewardedAd.show(context as AppCompatActivity, object : RewardedAdCallback() {
        override fun onRewardedAdOpened() {}

        override fun onRewardedAdClosed() {
          // Builds and loads a new rewarded ad before notifying, so the next call can show it.
          initPopupRewardsAd()
          advertiseEvent?.adClosed(AdEvent.AD_CLOSED, AdType.AD_REWARD)
        }

        override fun onUserEarnedReward(rewardItem: RewardItem) {
          // User earned reward.
        }

        // A show failure is reported as AD_NOT_LOADED, so the caller handles it like having no ad.
        override fun onRewardedAdFailedToShow(errorCode: Int) {
          advertiseEvent?.adClosed(AdEvent.AD_NOT_LOADED, AdType.AD_REWARD)
        }

      })
    } else {

      // Fall back to the interstitial ad when no rewarded ad is ready.
      if (mInterstitialAd.isLoaded) mInterstitialAd.show()
      else advertiseEvent?.adClosed(AdEvent.AD_NOT_LOADED, AdType.AD_REWARD)
    }
  }
}
