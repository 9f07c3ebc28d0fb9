/*
 * Applies, shares and saves wallpaper bitmaps through the platform WallpaperManager, MediaStore,
 * the public Pictures folder and chooser intents, and wraps most actions in Helpers loader,
 * success or error messages. Setting the home or lock screen goes straight to the WallpaperManager
 * obtained once from the context. Setting both screens and sharing first insert the bitmap into
 * MediaStore with generateImageUri, then pass the resulting Uri to another app through a chooser.
 * Downloading writes a JPEG with saveImageToStorage and reports either the file path or an error.
 * The public methods share no state besides the manager, so they need no call order.
 */
package com.draratix.hdwallpapers

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import com.draratix.hdwallpapers.models.Wallpaper
import com.draratix.hdwallpapers.others.Helpers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

class AppWallpaperManager(private val context: Context) {
    private var wallpaperManager = WallpaperManager.getInstance(context)

    /**
     * Inserts the bitmap into the MediaStore images collection under a fixed title and
     * description, and returns the content Uri parsed from the string that call gives back; each
     * call adds a new entry.
     */
    private fun generateImageUri(inImage: Bitmap): Uri{
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)

        bytes.close()

        val path = MediaStore.Images.Media.insertImage(context.contentResolver, inImage, "HDWallpaperForShare", "Saved by HD Wallpapers 2020")

        return Uri.parse(path)
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named after fileID into an app folder under the
     * public Pictures directory, and creates that folder if needed. It returns the file, or null
     * when the write throws or the folder is still missing. For example, fileID 7 gives
     * HDWallpapers2020_file_7.jpg, and saving ID 7 again overwrites that file.
     */
    private fun saveImageToStorage(inImage: Bitmap, fileID:Int): File?{
        val pictureFileName = "HDWallpapers2020_file_" + fileID + ".jpg"

        val pictureFileStorageDirectory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + "HDWallpapers2020")

        if (pictureFileStorageDirectory.exists().not()){
            pictureFileStorageDirectory.mkdirs()
        }

        // This is checked again after mkdirs, so a folder that could not be created returns null
        // instead of leading to a failing write.
        if (pictureFileStorageDirectory.exists()){
            val pictureFile = File(pictureFileStorageDirectory.toString(), pictureFileName)

            try {
                val outputStream: OutputStream = FileOutputStream(pictureFile)

                inImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)

                outputStream.close()

                return pictureFile
            }catch (e: Exception){
                e.printStackTrace()
            }

            return null
        }

        return null
    }

    fun setWallpaperAsDesktop(wallpaper: Bitmap){
        Helpers.loaderShow(context,"Settings Your Wallpaper")

        // FLAG_SYSTEM limits the change to the home screen, and the null crop hint uses the whole
        // bitmap. Older versions use the single-argument call, which sets the system wallpaper.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            //from API 24 on, set the wallpaper using flags
            wallpaperManager.setBitmap(wallpaper, null, true, WallpaperManager.FLAG_SYSTEM)
        } else {
            wallpaperManager.setBitmap(wallpaper)
        }

        Helpers.loaderHide(context)

        Helpers.successShow(context, "Wallpaper Changed")
    }

    fun setWallpaperAsLockScreen(wallpaper: Bitmap){
        Helpers.loaderShow(context,"Settings Your Wallpaper")

        // Below API 24 there is no lock-screen flag, so nothing is set and the check further down
        // shows an error instead of success.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            //from API 24 on, set the wallpaper using flags
            wallpaperManager.setBitmap(wallpaper, null, true, WallpaperManager.FLAG_LOCK)
        }

        Helpers.loaderHide(context)

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            Helpers.successShow(context, "Lock Screen Wallpaper Changed")
        } else {
            Helpers.errorShow(context, "Unable to set the lock screen wallpaper on this Android version")
        }
    }

    /**
     * Hands the MediaStore copy to whichever app the user picks for ACTION_ATTACH_DATA, which then
     * does the setting; this class gets no result back.
     */
    fun setWallpaperAsBothScreen(wallpaper: Bitmap){
        val uri = generateImageUri(wallpaper)


        val intent = Intent(Intent.ACTION_ATTACH_DATA)
        intent.setDataAndType(uri, "image/*")
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))

        context.startActivity(Intent.createChooser(intent, "Set Wallpaper As"))
    }

    fun setWallpaperAsFavourite(wallpaper: Wallpaper){
        Helpers.loaderShow(context,"Settings Wallpaper as Favourite")

        Helpers.loaderHide(context)

        Helpers.successShow(context, "Wallpaper Marked as Favourite")
    }

    /**
     * Sends the MediaStore copy as image/jpeg, with the app name and a store link as text.
     */
    fun setWallpaperAsShare(wallpaper: Bitmap){
        val uri = generateImageUri(wallpaper)

        val shareIntent: Intent = Intent(Intent.ACTION_SEND)
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=com.draratix.hdwallpapers")
        shareIntent.type = "image/jpeg"

        Helpers.loaderHide(context)

        context.startActivity(Intent.createChooser(shareIntent, "Share Wallpaper"))
    }

    /**
     * On success it shows the absolute path, e.g. the
     * Pictures/HDWallpapers2020/HDWallpapers2020_file_7.jpg file for fileID 7. The loader is
     * hidden on both branches.
     */
    fun setWallpaperAsDownloaded(wallpaper: Bitmap, fileID: Int){
        Helpers.loaderShow(context,"Saving Your Wallpaper")

        val file = saveImageToStorage(wallpaper, fileID)

        if (file != null){
            Helpers.loaderHide(context)

            Helpers.successShow(context, "File saved to " + file.absolutePath)
        } else {
            Helpers.loaderHide(context)

            Helpers.errorShow(context, "Unable to save the wallpaper, please try again")
        }

    }

}
