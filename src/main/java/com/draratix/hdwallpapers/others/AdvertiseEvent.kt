/*
 * Listener that AdmobAds notifies when an ad closes or cannot be shown.
 */
package com.draratix.hdwallpapers.others

interface AdvertiseEvent {
  fun adClosed(adEvent: AdEvent, adType: AdType)
}
