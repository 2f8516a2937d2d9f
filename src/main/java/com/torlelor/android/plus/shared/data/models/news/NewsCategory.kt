/*
 * Holds the News category navigation response and turns it into browsable media entries.
 * getCategories merges the items from every SearchNav into one list and keeps only items that have
 * both a category and a self href. Each Item that survives becomes MetadataFields through
 * toFields, with the href as its media id.
 */
package com.torlelor.android.plus.shared.data.models.news

import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.media.MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
import android.util.Log
import com.torlelor.android.plus.shared.data.models.MetadataFields

private const val tag = "NewsCategory"

data class NewsCategory(
    val searchNav: List<SearchNav?>?,
) {

    /**
     * Returns null, and logs an error, when no SearchNav has items. Otherwise it returns the
     * merged, filtered list, which can still be empty. For example, navs with items [A, null] and
     * [B], where B has no href, give [A].
     */
    fun getCategories(): List<SearchNav.Item>? {
        // Get the first non-null, non-empty search nav item list
        val searchNavItems = searchNav
            .takeIf { !it.isNullOrEmpty() }
            ?.firstOrNull { !it?.items.isNullOrEmpty() }
            ?.items ?: emptyList()

        // Append all categories into one list
        val rawCategories: List<SearchNav.Item?> =
            searchNav?.filterNotNull()?.fold(mutableListOf()) { acc, nav ->
                acc.addAll(nav.items ?: mutableListOf())
                acc
            } ?: emptyList()

        // Keep only items whose category title and url are both non-empty
        val nonNullCategories =
            rawCategories.filterNotNull().mapNotNull {
                // An item missing either the title or the href is dropped.
                if (!it.category.isNullOrEmpty() && !it.links?.self?.href.isNullOrEmpty())
                    it
                else
                    null
            }

        // searchNavItems is used only to test whether any nav had items; its contents are not
        // returned.
        return if (searchNavItems.isNotEmpty())
            nonNullCategories
        else {
            Log.e(tag, "No categories were returned by the News API endpoint")
            null
        }
    }

    data class SearchNav(
        val items: List<Item?>?
    ) {

        data class Item(
            val category: String?,
            val links: Links?
        ) {

            data class Links(
                val self: Self?
            ) {

                data class Self(
                    val href: String?
                )
            }

            /**
             * A null href or category becomes "" for the media id and the title, while
             * showEpisodeCategoryData keeps the raw category, which may be null.
             */
            fun toFields(
                categoryArtUri: Uri,
                categoryArtBitmap: Bitmap?
            ): MetadataFields = MetadataFields(
                mediaIdData = links?.self?.href ?: "",
                titleData = category ?: "",
                iconUriData = categoryArtUri,
                showEpisodeCategoryData = category,
                iconBitmapData = categoryArtBitmap,
                tabNameData = "News",
                parentKeyData = "News",
                flagData = FLAG_BROWSABLE
            )
        }
    }
}
