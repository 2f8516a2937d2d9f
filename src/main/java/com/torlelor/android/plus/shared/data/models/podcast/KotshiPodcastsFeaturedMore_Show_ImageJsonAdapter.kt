/*
 * Converts a show image to and from a JSON object with one string key, "mid". It has no nested
 * adapters, so it takes no Moshi instance. A JSON null object gives null, and a null or missing
 * "mid" gives an Image whose mid is null.
 */
package com.torlelor.android.plus.shared.data.models.podcast

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import se.ansman.kotshi.NamedJsonAdapter

class KotshiPodcastsFeaturedMore_Show_ImageJsonAdapter : NamedJsonAdapter<PodcastsFeaturedMore.Show.Image>("KotshiJsonAdapter(PodcastsFeaturedMore.Show.Image)") {
    private val options = JsonReader.Options.of("mid")

    @Suppress("DEPRECATION")
    override fun toJson(writer: JsonWriter, value: PodcastsFeaturedMore.Show.Image?) {
        if (value == null) {
            writer.nullValue()
        } else {
            writer.beginObject()
            // For a null mid, the writer's serializeNulls setting decides whether null is written
            // or the key is dropped.
            writer.name("mid").value(value.mid)
            writer.endObject()
        }
    }

    override fun fromJson(reader: JsonReader): PodcastsFeaturedMore.Show.Image? {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull()
        }

        reader.beginObject()

        var midValue: String? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        midValue = reader.nextString()
                    }
                }
                -1 -> { // Unknown name, skip it.
                    // An unknown key, such as "large", is skipped name first and then value, since
                    // selectName did not consume it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        // Repeated "mid" keys keep the last non-null string read.
        return PodcastsFeaturedMore.Show.Image(
            mid = midValue
        )
    }
}
