/*
 * Feeds wallpapers to an Android list-style view. getView inflates an item view or reuses one,
 * loads the wallpaper image by id with Glide, and starts a background fetch for the next position.
 * It also builds a holder whose creation reports the wallpaper, the count and the position to
 * wallpaperEvent. The count can exceed the list, so getItem falls back for positions the list
 * lacks.
 */
package com.draratix.hdwallpapers.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.draratix.hdwallpapers.R
import com.draratix.hdwallpapers.models.Wallpaper
import com.draratix.hdwallpapers.others.Helpers
import com.draratix.hdwallpapers.others.WallpaperEvent
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class WallpaperAdapter(private val context: Context, private val wallpapers: List<Wallpaper>) : BaseAdapter() {
    private var layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * The count is the larger of the shared server total and the list size; e.g. a total of 50
     * with 20 loaded gives 50 rows.
     */
    private var totalItems: Int = Helpers.allWallpapers.wallpapersCount.coerceAtLeast(wallpapers.size)

    var wallpaperEvent: WallpaperEvent? = null


    override fun getItem(position: Int): Wallpaper {
        // For a position past the list, e.g. 30 of 20, the index throws and a blank Wallpaper
        // carrying the first item's id is returned, so its image path matches the first
        // wallpaper's.
        var current = Wallpaper()
        current.id = wallpapers.first().id
        try{
            current = wallpapers[position]
        }catch (e: Exception){
        }
        return current
    }

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = totalItems

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val currentWallpaper = getItem(position)
        val view : View
        val holder : WallPaperViewHolder

        // loading interface item view
        if(convertView == null){
            view = layoutInflater.inflate(R.layout.item_adapter_wallpaper, parent, false)
            holder = WallPaperViewHolder(view, currentWallpaper, position)
        }else{
            view = convertView
            holder = WallPaperViewHolder(view, currentWallpaper, position)
        }

        // load wallpaper
        Glide.with(context)
            .load(currentWallpaper.getImagePath())
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .error(R.drawable.img_wallpaper_bg)
            .into(holder.wallpaperImage)

        // preload the next wallpaper
        val nextWallpaper = getItem(position + 1)
        if(nextWallpaper != null) {
            Glide
                .with(context)
                .load(nextWallpaper.getImagePath())
                .submit()
        }

        return view
    }

    inner class WallPaperViewHolder(view: View, wallpaper: Wallpaper, position: Int){
        var wallpaperImage: ImageView = view.findViewById(R.id.ivWallpaper)

        /**
         * This runs on every getView call, since a new holder is built for both fresh and recycled
         * views.
         */
        init {
            wallpaperEvent?.wallpaperChanged(wallpaper, totalItems, position)
        }
    }
}
