/*
 * Converts the set of image URLs of a pinned-image component, a JSON object with one string key,
 * "default". The string is read and written directly, so no Moshi instance is needed.
 */
package com.torlelor.android.plus.shared.data.models.podcast

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import se.ansman.kotshi.NamedJsonAdapter

class KotshiPodcastPinnedImage_Component_ImageURLsJsonAdapter() : NamedJsonAdapter<PodcastPinnedImage.Component.ImageURLs>("KotshiJsonAdapter(PodcastPinnedImage.Component.ImageURLs)") {

    /**
     * selectName checks names against this option list. It returns 0 for "default" and -1 for
     * anything else.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("default")

    override fun toJson(writer: JsonWriter, value: PodcastPinnedImage.Component.ImageURLs?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("default")
        writer.value(value.default)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): PodcastPinnedImage.Component.ImageURLs? {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull<PodcastPinnedImage.Component.ImageURLs>()
        }
        var default: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // A null value is consumed and default stays null. As a result, the returned
                // ImageURLs cannot tell a missing key from an explicit null.
                0 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        default = reader.nextString()
                    }
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return PodcastPinnedImage.Component.ImageURLs(default = default)
    }
}
