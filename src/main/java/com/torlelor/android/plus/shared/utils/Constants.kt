/*
 * Shared constants for millisecond timing, drawable names and the android.resource root that turns
 * those names into URIs, plus lookups that map a string back to a RadioRegion entry.
 */
package com.torlelor.android.plus.shared.utils

const val LAST_PLAYED_ID = "LAST_PLAYED"

const val MILLISECONDS_FACTOR = 1000
const val THIRTY_SECONDS_IN_MILLIS: Long = 30000
const val TEN_MINS_IN_MILLIS: Long = 600000
const val FIVE_MINS_IN_MILLIS: Long = 300000
const val LIVE_RADIO_NOW_PLAYING_FEED_REFRESH_INTERVAL: Long = 60000

const val NEWS_DRAWABLE_FILENAME = "news_art"
const val RADIO_DRAWABLE_FILENAME = "radio_art"
const val SHOWS_DRAWABLE_FILENAME = "podcast_art"
const val RESOURCE_ROOT_URI = "android.resource://com.torlelor.android.plus/drawable/"

const val MENU_ROOT = "/"
const val FEATURED_LIST_SIZE = 4

val RADIO_SHOW = listOf(
    "RADIO_FEATURED",
    "RADIO_MORE"
)

val PODCAST_SHOW = listOf(
    "PODCASTS_FEATURED",
    "PODCASTS_MORE"
)

val TABS_NAME: List<String> = TABS.entries.map { it.name }

/**
 * Matches the entry's name exactly and returns the first match, or null when none matches.
 */
fun getEnumFromName(enumName: String): RadioRegion? {
    return RadioRegion.entries.find { it.name == enumName }
}

/**
 * Works the same way, but matches against regionParam.
 */
fun getEnumFromRegion(enumRegion: String): RadioRegion? {
    return RadioRegion.entries.find { it.regionParam == enumRegion }
}
