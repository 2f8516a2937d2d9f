/*
 * Turns remote art URIs into content URIs of its own authority. When a client opens one, it
 * downloads the image through Picasso, scales and crops it to a 512-pixel square, and caches it as
 * a PNG in the app's cache directory. mapUri must run first in the same process, because openFile
 * only serves URIs found in its in-memory maps. The fallback map is tried only when the first load
 * yields no bitmap. The top-level extensions load bitmaps directly and fall back to a drawable
 * resource.
 */
package com.torlelor.android.plus.shared.data

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.Gravity
import com.torlelor.android.plus.shared.utils.toUri
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * PNG is lossless, so Android ignores this quality value when compressing to it.
 */
private const val BEST_QUALITY = 100
private const val IMAGE_HEIGHT_WIDTH = 512
private const val AUTH_STRING = "com.torlelor.android.plus.shared.icon_utility"

/**
 * Serves art to media browsers as content URIs of this provider: each mapped URI is downloaded
 * once (or its fallback is used), stored in the cache directory and opened read-only.
 */
class IconArtProvider : ContentProvider() {

    companion object {
        private val uriMap = ConcurrentHashMap<Uri, Uri>()
        private val fallbackMap = ConcurrentHashMap<Uri, Uri>()

        /**
         * Returns the content URI that serves uri, remembering fallback for when uri can't be
         * loaded; Uri.EMPTY when uri has no path.
         */
        fun mapUri(uri: Uri, fallback: Uri?): Uri {
            // Example: host h and path /a/b.png give a:b.png here and the content path h:a:b.png;
            // a null path or a path of just / returns Uri.EMPTY.
            val path = uri.encodedPath?.takeIf { it.length > 1 }?.substring(1)?.replace('/', ':')
                ?: return Uri.EMPTY
            val contentUri = Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTH_STRING)
                .path(uri.host.orEmpty() + ":" + path)
                .build()
            // Mapping the same uri again overwrites its entry, while a later null fallback leaves
            // any earlier fallback in place.
            uriMap[contentUri] = uri
            fallback?.let { fallbackMap[contentUri] = it }
            return contentUri
        }
    }

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val context = context ?: return null
        // Both maps live only in memory, so a URI not mapped since this process started is
        // refused.
        val remoteUri = uriMap[uri] ?: throw FileNotFoundException(uri.path)
        // The content path starts with '/', which File treats as a child of the cache directory; a
        // file already there is served without downloading again.
        val file = File(context.cacheDir, uri.path.orEmpty())
        if (!file.exists()) {
            val bitmap = loadBitmap(remoteUri) ?: fallbackMap[uri]?.let { loadBitmap(it) }
                ?: throw FileNotFoundException(uri.path)
            file.parentFile?.mkdirs()
            // Written aside and renamed, so a concurrent reader never opens a partial file.
            val part = File.createTempFile("art", null, file.parentFile)
            part.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, BEST_QUALITY, it) }
            part.renameTo(file)
        }
        // The requested mode is not consulted; clients get a read-only descriptor.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Picasso's get() loads synchronously; only IOException is turned into null, which lets
     * openFile try the fallback.
     */
    private fun loadBitmap(uri: Uri): Bitmap? =
        try {
            Picasso.get().load(uri)
                .resize(IMAGE_HEIGHT_WIDTH, IMAGE_HEIGHT_WIDTH).centerCrop(Gravity.TOP).get()
        } catch (e: IOException) {
            Log.e("IconArtProvider", "error loading $uri ${e.message}")
            null
        }

    /**
     * Only file access is offered; every other provider operation returns null or zero.
     */
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ) = 0
}

fun String.getDownloadedBitmap(
    fallbackRes: Int,
): Bitmap? =
    if (isEmpty()) {
        fallbackRes.getBitmapFromDrawable()
    } else {
        try {
            Picasso.get().load(this)
                .resize(IMAGE_HEIGHT_WIDTH, IMAGE_HEIGHT_WIDTH)
                .centerCrop(Gravity.TOP)
                .placeholder(fallbackRes)
                .error(fallbackRes)
                .get().also {
                    // Registers this string's URI with the provider, without a fallback, once the
                    // download succeeds.
                    IconArtProvider.mapUri(toUri(), null)
                }
        } catch (e: IOException) {
            Log.e("Ext", "error downloading $this bitmap ${e.message}")
            // Can still return null if the drawable itself can't be loaded.
            fallbackRes.getBitmapFromDrawable()
        }
    }

/**
 * Loads a drawable resource by id through Picasso, with the same size and top crop as the
 * downloads.
 */
fun Int.getBitmapFromDrawable(): Bitmap? =
    try {
        Picasso.get().load(this)
            .resize(IMAGE_HEIGHT_WIDTH, IMAGE_HEIGHT_WIDTH).centerCrop(Gravity.TOP).get()
    } catch (e: IOException) {
        Log.e("Ext", "error with drawable bitmap ${e.message}")
        null
    }
