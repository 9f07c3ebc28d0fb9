// Stand-in for the wallpaper web service at Helpers.URL_DOMAIN_BASE, which can't be had here: a
// small JDK HTTP server on a loopback port that answers the app's requests from the data file
// beside it (wallpapers.json). Images are placeholders it makes: one solid colour per wallpaper
// or category, as PNG.
package wallpaperservice

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/**
 * Serves the data in [dataFile]. A request whose current_app_version is below [minAppVersion]
 * is told that the app needs an update.
 */
class WallpaperService(dataFile: File, var minAppVersion: Int = 0) {

    private class Category(
        val id: Int, val title: String, val slug: String, val icon: String?, val thumbnail: String?,
        val active: Boolean, @SerializedName("created_at") val createdAt: String
    )

    private class Entry(
        val id: Int, val caption: String?, val views: Int, val downloads: Int,
        @SerializedName("created_at") val createdAt: String, val categories: List<Int>
    )

    private class Data(val categories: List<Category>, val wallpapers: List<Entry>)

    private val gson = Gson()
    private val data = gson.fromJson(dataFile.readText(), Data::class.java)
    private var server: HttpServer? = null
    private val executor = Executors.newFixedThreadPool(4)

    /** Starts listening on the loopback [port] (0 for a free one) and returns the port. */
    fun start(port: Int): Int {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.executor = executor
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/').split('/').drop(1)
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when {
            path == listOf("api", "wallpaper-categories") -> sendJson(exchange, data.categories.map { categoryJson(it) })
            path == listOf("api", "wallpapers") -> sendJson(exchange, wallpapersPage(query))
            path == listOf("api", "wallpaper", "change") -> {
                val ids = query["categories"].orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }
                val pick = data.wallpapers.filter { ids.isEmpty() || it.categories.any { c -> c in ids } }.randomOrNull()
                if (pick == null) send(exchange, 404, "text/plain", "no wallpaper".toByteArray())
                else sendImage(exchange, WALLPAPER_WIDTH, WALLPAPER_HEIGHT, colorOf(pick.id))
            }
            path.size in 2..3 && path[0] == "wallpapers" && (path.size == 2 || path[2] == "download") -> {
                val wallpaper = data.wallpapers.find { it.id.toString() == path[1] }
                if (wallpaper == null) send(exchange, 404, "text/plain", "no wallpaper".toByteArray())
                else sendImage(exchange, WALLPAPER_WIDTH, WALLPAPER_HEIGHT, colorOf(wallpaper.id))
            }
            path.size == 3 && path[0] == "storage" && path[1] == "wallpapers" -> {
                val category = data.categories.find { it.thumbnail == path[2] }
                if (category == null) send(exchange, 404, "text/plain", "no thumbnail".toByteArray())
                else sendImage(exchange, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, categoryColorOf(category.id))
            }
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun wallpapersPage(query: Map<String, String>): Map<String, Any> {
        val page = query["page"]?.toIntOrNull() ?: 1
        val category = query["category"]?.toIntOrNull()
        val version = query["current_app_version"]?.toIntOrNull() ?: 0
        val matching = data.wallpapers.filter { category == null || category in it.categories }
        return mapOf(
            "wallpapers_count" to matching.size,
            "app_needs_update" to (version < minAppVersion),
            "wallpapers" to matching.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).map { wallpaperJson(it) }
        )
    }

    private fun categoryJson(category: Category) = mapOf(
        "id" to category.id, "title" to category.title, "slug" to category.slug,
        "icon" to category.icon, "thumbnail" to category.thumbnail, "active" to category.active,
        "wallpapers_count" to data.wallpapers.count { category.id in it.categories },
        "created_at" to category.createdAt, "updated_at" to category.createdAt
    )

    private fun wallpaperJson(entry: Entry) = mapOf(
        "id" to entry.id, "caption" to entry.caption, "image" to "${entry.id}.png", "folder" to "wallpapers",
        "views" to entry.views, "downloads" to entry.downloads,
        "created_at" to entry.createdAt, "updated_at" to entry.createdAt,
        "categories" to data.categories.filter { it.id in entry.categories }.map { it.title }
    )

    private fun sendJson(exchange: HttpExchange, body: Any) =
        send(exchange, 200, "application/json", gson.toJson(body).toByteArray())

    private fun sendImage(exchange: HttpExchange, width: Int, height: Int, rgb: Int) {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color(rgb)
        graphics.fillRect(0, 0, width, height)
        graphics.dispose()
        val bytes = ByteArrayOutputStream()
        ImageIO.write(image, "png", bytes)
        send(exchange, 200, "image/png", bytes.toByteArray())
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        const val PAGE_SIZE = 20
        const val WALLPAPER_WIDTH = 360
        const val WALLPAPER_HEIGHT = 640
        const val THUMBNAIL_WIDTH = 160
        const val THUMBNAIL_HEIGHT = 120

        /** The RGB colour of a wallpaper's placeholder image. */
        fun colorOf(wallpaperId: Int) = Color.HSBtoRGB((wallpaperId * 0.127f) % 1f, 0.65f, 0.85f) and 0xFFFFFF

        fun categoryColorOf(categoryId: Int) = Color.HSBtoRGB((categoryId * 0.25f + 0.1f) % 1f, 0.4f, 0.6f) and 0xFFFFFF
    }
}
