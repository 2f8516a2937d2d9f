package com.torlelor.android.plus.shared.data.models.podcast

import android.util.Log

private const val tag = "PodcastPinnedImage"

/**
 * Representation of the fetched API result.
 *
 *     @param id              ID of the item this image is related to
 *     @param components      List of image components, may be `null`
 */
data class PodcastPinnedImage(val id: String?, val components: List<Component?>?) {

	/**
	 * Returns the default image of the first component that provides one.
	 *
	 * @return a Featured Podcast thumbnail if available, `null` otherwise
	 */
	fun getDefImage(): String? {

		// Logs and returns null when the list is null or empty, or when no component has a default
		// image.
		if (components.isNullOrEmpty() || !components.any { it?.imageURLs?.default != null }) {
			Log.w(tag, "Bad API result to fetch Podcast Pinned image")
			return null
		}

		// A component with a default image exists here, so first() cannot throw.
		return components.first { it?.imageURLs?.default != null }?.imageURLs?.default
	}

	data class Component(val imageURLs: ImageURLs?) {

		data class ImageURLs(val default: String?)
	}
}
