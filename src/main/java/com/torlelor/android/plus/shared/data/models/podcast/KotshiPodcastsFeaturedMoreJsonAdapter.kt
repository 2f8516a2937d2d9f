/*
 * Converts the featured-more value to and from a JSON object whose one known key, "shows", holds a
 * list that is read and written through a list adapter obtained from Moshi. Reading returns null
 * for a JSON null, skips unknown keys and leaves shows null when the key is absent.
 */
package com.torlelor.android.plus.shared.data.models.podcast

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import se.ansman.kotshi.NamedJsonAdapter

class KotshiPodcastsFeaturedMoreJsonAdapter(moshi: Moshi) : NamedJsonAdapter<PodcastsFeaturedMore>("KotshiJsonAdapter(PodcastsFeaturedMore)") {
    /**
     * The adapter is built at construction from List and Show via Types, so construction throws if
     * Moshi cannot supply an adapter for that list type.
     */
    private val showsAdapter = moshi.adapter<List<PodcastsFeaturedMore.Show?>>(Types.newParameterizedType(List::class.java, PodcastsFeaturedMore.Show::class.java), emptySet<Annotation>(), "shows")

    private val options = JsonReader.Options.of("shows")

    @Suppress("DEPRECATION")
    override fun toJson(writer: JsonWriter, value: PodcastsFeaturedMore?) {
        if (value == null) {
            writer.nullValue()
        } else {
            writer.beginObject()
            writer.name("shows")
            showsAdapter.toJson(writer, value.shows)
            writer.endObject()
        }
    }

    override fun fromJson(reader: JsonReader): PodcastsFeaturedMore? {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull()
        }

        reader.beginObject()

        var showsValue: List<PodcastsFeaturedMore.Show?>? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A later "shows" key replaces the earlier list, and {} yields
                // PodcastsFeaturedMore with shows null.
                0 ->
                    showsValue = showsAdapter.fromJson(reader)
                -1 -> { // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        return PodcastsFeaturedMore(
            shows = showsValue
        )
    }
}
