/*
 * Reads and writes a card's Playback as a JSON object with one string key, "wifi". The value is
 * handled directly on the reader and writer, so no Moshi instance is needed.
 */
package com.torlelor.android.plus.shared.data.models.podcast

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import se.ansman.kotshi.NamedJsonAdapter

class KotshiPodcastEpisodes_Card_PlaybackJsonAdapter() : NamedJsonAdapter<PodcastEpisodes.Card.Playback>("KotshiJsonAdapter(PodcastEpisodes.Card.Playback)") {

    private val options: JsonReader.Options = JsonReader.Options.of("wifi")

    override fun toJson(writer: JsonWriter, value: PodcastEpisodes.Card.Playback?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("wifi")
        writer.value(value.wifi)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): PodcastEpisodes.Card.Playback? {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull<PodcastEpisodes.Card.Playback>()
        }
        var wifi: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // With duplicate wifi keys, the last non-null value wins. A later null is skipped
                // and does not clear an earlier string.
                0 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        wifi = reader.nextString()
                    }
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing or null key gives a Playback whose wifi is null.
        return PodcastEpisodes.Card.Playback(wifi = wifi)
    }
}
