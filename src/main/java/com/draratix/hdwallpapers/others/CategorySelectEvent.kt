/*
 * Callback that passes a newly selected WallpaperCategory to its listener.
 */
package com.draratix.hdwallpapers.others

import com.draratix.hdwallpapers.models.WallpaperCategory

interface CategorySelectEvent {
  fun categoryChanged(selectedCategory: WallpaperCategory)
}
