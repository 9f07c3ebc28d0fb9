/*
 * Outcomes that AdmobAds reports through AdvertiseEvent.adClosed.
 */
package com.draratix.hdwallpapers.others

enum class AdEvent {
  AD_NOT_LOADED, AD_CLOSED, AD_CANCELLED
}
