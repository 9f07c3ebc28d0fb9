package com.draratix.hdwallpapers.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draratix.hdwallpapers.R
import com.draratix.hdwallpapers.models.WallpaperCategory
import com.draratix.hdwallpapers.others.CategorySelectEvent
import com.draratix.hdwallpapers.others.Helpers
import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView

class WallpaperCatsAdapter(private val context: Context, private val wallpaperCats: List<WallpaperCategory>) : RecyclerView.Adapter<WallpaperCatsAdapter.WallPaperCatViewHolder>() {

    var categorySelectEvent : CategorySelectEvent? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WallPaperCatViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_adapter_wallpaper_category, parent, false)
        return WallPaperCatViewHolder(view)
    }

    override fun getItemCount(): Int = wallpaperCats.size

    override fun onBindViewHolder(holder: WallPaperCatViewHolder, position: Int) {
        // Only categories with a thumbnail get an image request; the others clear the holder's image.
        val currentWallpaperCategory : WallpaperCategory = wallpaperCats[position]

        // set wallpaper cat image
        if(currentWallpaperCategory.thumbnail != null) {
            Glide.with(context)
                .load(Helpers.URL_WALLPAPER_CAT_IMAGE + "/" + currentWallpaperCategory.thumbnail)
                .placeholder(R.drawable.img_wallpaper_bg)
                .into(holder.wallpaperImage)
        } else {
            Glide.with(context).clear(holder.wallpaperImage)
        }

        // set wallpaper cat title
        if(currentWallpaperCategory.title != null) {
            // A null title hides the title view. A non-null title sets the text and shows it again.
            holder.wallpaperTitle.text = currentWallpaperCategory.title.toString()
            holder.wallpaperTitle.visibility = View.VISIBLE
        }else{
            holder.wallpaperTitle.visibility = View.GONE
        }

        // set wallpaper count
        holder.wallpaperCount.text = "${currentWallpaperCategory.wallpapersCount} Wallpapers"

        // Each bind replaces the listener, so a click reports the category last bound to this
        // holder.
        holder.wallpaperImage.setOnClickListener {
            categorySelectEvent?.categoryChanged(currentWallpaperCategory)
        }
    }

    inner class WallPaperCatViewHolder(view: View) : RecyclerView.ViewHolder(view){
        /**
         * These throw if the layout's views with these ids have other types.
         */
        var wallpaperImage: ShapeableImageView = view.findViewById(R.id.imgWallpaperCat)
        var wallpaperTitle: TextView = view.findViewById(R.id.txtWallpaperTitle)
        var wallpaperCount: TextView = view.findViewById(R.id.txtWallpaperCount)
    }
}
