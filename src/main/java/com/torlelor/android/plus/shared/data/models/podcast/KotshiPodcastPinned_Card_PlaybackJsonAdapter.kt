/*
 * Converts a Playback value to and from a JSON object with two string keys, "threeG" and "wifi".
 * toJson always writes both, in that order. fromJson accepts them in any order, skips unknown keys
 * and null values, and passes null for whichever key is missing.
 */
package com.torlelor.android.plus.shared.data.models.podcast

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import se.ansman.kotshi.NamedJsonAdapter

class KotshiPodcastPinned_Card_PlaybackJsonAdapter : NamedJsonAdapter<PodcastPinned.Card.Playback>("KotshiJsonAdapter(PodcastPinned.Card.Playback)") {
    /**
     * Index 0 is "threeG" and 1 is "wifi", and the branches in fromJson depend on this order.
     */
    private val options = JsonReader.Options.of("threeG", "wifi")

    @Suppress("DEPRECATION")
    override fun toJson(writer: JsonWriter, value: PodcastPinned.Card.Playback?) {
        if (value == null) {
            writer.nullValue()
        } else {
            writer.beginObject()
            writer.name("threeG").value(value.threeG)
            writer.name("wifi").value(value.wifi)
            writer.endObject()
        }
    }

    override fun fromJson(reader: JsonReader): PodcastPinned.Card.Playback? {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull()
        }

        reader.beginObject()

        var threeGValue: String? = null
        var wifiValue: String? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        // A numeric value is accepted too and kept as its text, so 128 becomes
                        // "128".
                        threeGValue = reader.nextString()
                    }
                }
                1 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        wifiValue = reader.nextString()
                    }
                }
                -1 -> { // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        // For {"wifi":"w"} this builds a Playback with threeG null and wifi "w".
        return PodcastPinned.Card.Playback(
            threeG = threeGValue,
            wifi = wifiValue
        )
    }
}
