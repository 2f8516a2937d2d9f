/*
 * Converts a pinned podcast image to and from a JSON object with a string "id" and a "components"
 * array. The id is read inline. Each array element goes to the adapter Moshi returns for
 * PodcastPinnedImage.Component. toJson writes both keys in a fixed order, while fromJson accepts
 * them in any order and skips all other keys.
 */
package com.torlelor.android.plus.shared.data.models.podcast

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import se.ansman.kotshi.NamedJsonAdapter

class KotshiPodcastPinnedImageJsonAdapter(moshi: Moshi) : NamedJsonAdapter<PodcastPinnedImage>("KotshiJsonAdapter(PodcastPinnedImage)") {

    /**
     * The adapter is built from a parameterized List<Component> type, so Moshi can combine its
     * collection adapter with the element adapter. Elements are typed as nullable.
     */
    private val componentsAdapter: JsonAdapter<List<PodcastPinnedImage.Component?>?> = moshi.adapter(Types.newParameterizedType(List::class.java, PodcastPinnedImage.Component::class.java), kotlin.collections.emptySet(), "components")

    private val options: JsonReader.Options = JsonReader.Options.of("id", "components")

    override fun toJson(writer: JsonWriter, value: PodcastPinnedImage?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("id")
        writer.value(value.id)
        writer.name("components")
        this.componentsAdapter.toJson(writer, value.components)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): PodcastPinnedImage? {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull<PodcastPinnedImage>()
        }
        var id: String? = null
        var components: List<PodcastPinnedImage.Component?>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    // A null id is consumed and left as null. A repeated id key overwrites the
                    // earlier value.
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        id = reader.nextString()
                    }
                }
                // The value is delegated without a peek, so how a JSON null is handled depends on
                // the list adapter Moshi returned.
                1 -> components = this.componentsAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return PodcastPinnedImage(id = id, components = components)
    }
}
