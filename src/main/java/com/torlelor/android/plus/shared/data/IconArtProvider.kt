package com.torlelor.android.plus.shared.data

import android.graphics.Bitmap
import android.util.Log
import android.view.Gravity
import com.torlelor.android.plus.shared.utils.toUri
import com.squareup.picasso.Picasso
import java.io.IOException

private const val BEST_QUALITY = 100
private const val IMAGE_HEIGHT_WIDTH = 512
private const val AUTH_STRING = "com.torlelor.android.plus.shared.icon_utility"

/**
 * An empty string skips the network and decodes fallbackRes instead. Either way the bitmap is
 * resized to 512x512 and cropped from the top, so it keeps the upper part of the image.
 */
fun String.getDownloadedBitmap(
    fallbackRes: Int,
): Bitmap? =
    if (isEmpty()) {
        fallbackRes.getBitmapFromDrawable()
    } else {
        try {
            // Picasso's get() is synchronous and throws when called on the main thread, so callers
            // must run off it.
            Picasso.get().load(this)
                .resize(IMAGE_HEIGHT_WIDTH, IMAGE_HEIGHT_WIDTH)
                .centerCrop(Gravity.TOP)
                .placeholder(fallbackRes)
                .error(fallbackRes)
                .get().also {
                    // This runs only after a successful download.
                    IconArtProvider.mapUri(toUri(), null)
                }
        } catch (e: IOException) {
            Log.e("Ext", "error downloading $this bitmap ${e.message}")
            // The fallback can itself return null.
            fallbackRes.getBitmapFromDrawable()
        }
    }

/**
 * Returns null instead of throwing when the resource cannot be decoded.
 */
fun Int.getBitmapFromDrawable(): Bitmap? =
    try {
        Picasso.get().load(this)
            .resize(IMAGE_HEIGHT_WIDTH, IMAGE_HEIGHT_WIDTH).centerCrop(Gravity.TOP).get()
    } catch (e: IOException) {
        Log.e("Ext", "error with drawable bitmap ${e.message}")
        null
    }
