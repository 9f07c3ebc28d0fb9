/*
 * Names the wallpaper action a user tapped, with TAP_NOTHING for none.
 */
package com.draratix.hdwallpapers.others

enum class UserTapEvent {
    TAP_WALLPAPER_SET_DESKTOP,
    TAP_WALLPAPER_SET_LOCK,
    TAP_WALLPAPER_SET_BOTH,
    TAP_WALLPAPER_SET_FAVOURITE,
    TAP_WALLPAPER_SHARE,
    TAP_WALLPAPER_DOWNLOAD,
    TAP_NOTHING
}
