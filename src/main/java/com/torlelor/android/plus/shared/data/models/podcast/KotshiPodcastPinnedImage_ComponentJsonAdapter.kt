/*
 * Reads and writes one component of a pinned image as a JSON object whose single key, "imageURLs",
 * holds a nested object. That nested object is passed to the ImageURLs adapter obtained from
 * Moshi. The component carries no other data, so every other key is skipped on read.
 */
package com.torlelor.android.plus.shared.data.models.podcast

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import se.ansman.kotshi.NamedJsonAdapter

class KotshiPodcastPinnedImage_ComponentJsonAdapter(moshi: Moshi) : NamedJsonAdapter<PodcastPinnedImage.Component>("KotshiJsonAdapter(PodcastPinnedImage.Component)") {

    /**
     * The adapter is looked up once in the constructor and reused for every read and write.
     */
    private val imageURLsAdapter: JsonAdapter<PodcastPinnedImage.Component.ImageURLs?> = moshi.adapter(PodcastPinnedImage.Component.ImageURLs::class.java, kotlin.collections.emptySet(), "imageURLs")

    private val options: JsonReader.Options = JsonReader.Options.of("imageURLs")

    override fun toJson(writer: JsonWriter, value: PodcastPinnedImage.Component?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("imageURLs")
        this.imageURLsAdapter.toJson(writer, value.imageURLs)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): PodcastPinnedImage.Component? {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull<PodcastPinnedImage.Component>()
        }
        var imageURLs: PodcastPinnedImage.Component.ImageURLs? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> imageURLs = this.imageURLsAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If imageURLs never appears, the component is still created, with imageURLs null, rather
        // than returning null.
        return PodcastPinnedImage.Component(imageURLs = imageURLs)
    }
}
