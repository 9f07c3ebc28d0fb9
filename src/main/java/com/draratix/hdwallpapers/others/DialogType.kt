/*
 * Distinguishes the loading, success and failed dialog variants.
 */
package com.draratix.hdwallpapers.others

enum class DialogType {
  DIALOG_LOADING, DIALOG_SUCCESS, DIALOG_FAILED
}
