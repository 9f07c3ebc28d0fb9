/*
 * Tells an AdvertiseEvent listener which kind of ad an event concerns.
 */
package com.draratix.hdwallpapers.others

enum class AdType {
  AD_INTERSTITIAL, AD_NATIVE, AD_REWARD
}
