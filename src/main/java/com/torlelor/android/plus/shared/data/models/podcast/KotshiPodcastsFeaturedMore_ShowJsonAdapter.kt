/*
 * Maps a featured show between a JSON object and PodcastsFeaturedMore.Show, where the JSON keys
 * "id" and "title" correspond to the properties episodeNameParam and showTitle. Three strings are
 * read directly with a null check. "image" is delegated to the Image adapter that Moshi supplies
 * when this adapter is constructed. Keys may come in any order, and unknown ones are skipped.
 */
package com.torlelor.android.plus.shared.data.models.podcast

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import se.ansman.kotshi.NamedJsonAdapter

class KotshiPodcastsFeaturedMore_ShowJsonAdapter(moshi: Moshi) : NamedJsonAdapter<PodcastsFeaturedMore.Show>("KotshiJsonAdapter(PodcastsFeaturedMore.Show)") {
    /**
     * This is fetched once at construction, so Moshi must already resolve an adapter for
     * Show.Image.
     */
    private val imageAdapter = moshi.adapter<PodcastsFeaturedMore.Show.Image>(PodcastsFeaturedMore.Show.Image::class.java, emptySet<Annotation>(), "image")

    /**
     * The order "description", "id", "image", "title" fixes the indexes 0 to 3 used in fromJson.
     */
    private val options = JsonReader.Options.of("description", "id", "image", "title")

    @Suppress("DEPRECATION")
    override fun toJson(writer: JsonWriter, value: PodcastsFeaturedMore.Show?) {
        if (value == null) {
            writer.nullValue()
        } else {
            writer.beginObject()
            writer.name("description").value(value.description)
            // The episodeNameParam property is written under the key "id" and read back from that
            // key below.
            writer.name("id").value(value.episodeNameParam)
            writer.name("image")
            imageAdapter.toJson(writer, value.image)
            writer.name("title").value(value.showTitle)
            writer.endObject()
        }
    }

    override fun fromJson(reader: JsonReader): PodcastsFeaturedMore.Show? {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull()
        }

        reader.beginObject()

        var descriptionValue: String? = null
        var episodeNameParamValue: String? = null
        var imageValue: PodcastsFeaturedMore.Show.Image? = null
        var titleValue: String? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // Skipping a null keeps any value set by an earlier "description" in the same
                    // object.
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        descriptionValue = reader.nextString()
                    }
                }
                1 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        episodeNameParamValue = reader.nextString()
                    }
                }
                // The value is delegated whole, so the Image adapter decides how a null or a
                // nested object is read.
                2 ->
                    imageValue = imageAdapter.fromJson(reader)
                3 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        titleValue = reader.nextString()
                    }
                }
                -1 -> { // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        // A missing key leaves its argument null, so {"title":"T"} builds a Show with only
        // showTitle set, to "T".
        return PodcastsFeaturedMore.Show(
            description = descriptionValue,
            episodeNameParam = episodeNameParamValue,
            image = imageValue,
            showTitle = titleValue
        )
    }
}
