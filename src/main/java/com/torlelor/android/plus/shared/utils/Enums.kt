/*
 * Fixed lists used to build the media browser: the three tabs, each tab's sections with the titles
 * they show, and the live radio regions with their request value, display name, frequency label
 * and icon resource.
 */
package com.torlelor.android.plus.shared.utils

import com.torlelor.android.plus.shared.R

/**
 * The browser's tabs; each name is also the tab's media id.
 */
enum class TABS {
    /**
     * The constant names are what name() returns, so their spelling and case matter wherever a tab
     * is matched by name.
     */
    Radio,
    Podcasts,
    News,
}

/**
 * Sections of the Radio tab, in display order.
 */
enum class RadioRoot(val title: String) {
    RADIO_PLAY_LIVE("Play Live"),
    RADIO_ALL_STATIONS("All Stations"),
    RADIO_FEATURED("Featured"),
    RADIO_MORE("More"),
    RECENTLY_PLAYED("Recently Played"),
    FAVORITES("Favorites"),
}

/**
 * Sections of the Podcasts tab, in display order.
 */
enum class PodcastRoot(val title: String) {
    /**
     * The title, not the constant name, is the shown text: PODCASTS_LIVE shows as Latest.
     */
    PODCASTS_LIVE("Latest"),
    PODCASTS_FEATURED("Featured"),
    PODCASTS_MORE("More"),
    RECENTLY_PLAYED("Recently Played"),
    FAVORITES("Favorites"),
}

/**
 * Sections of the News tab.
 */
enum class NewsRoot(val title: String) {
    NEWS_HOME("News Home"),
    NEWS_MORE("More"),
    RECENTLY_PLAYED("Recently Played"),
    FAVORITES("Favorites"),
    EXPLORE("Explore"),
}

/**
 * Live radio stations: regionParam is sent as the schedule's region and stored as the Play Live
 * preference.
 */
enum class RadioRegion(
    val regionParam: String,
    val regionName: String,
    val frequencies: String,
    val iconResource: Int,
) {
    NATIONAL("radio", "National", "Live stream", R.drawable.ic_none_radio),
    NEW_YORK("newyork", "New York", "AM / FM", R.drawable.ic_ny_radio),
    BOSTON("boston", "Boston", "FM", R.drawable.ic_boston_radio),
    WASHINGTON_DC("washington", "Washington DC", "FM", R.drawable.ic_dc_radio),
}
