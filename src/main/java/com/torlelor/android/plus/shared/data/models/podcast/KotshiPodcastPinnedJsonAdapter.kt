/*
 * Converts a pinned-podcast value to and from a JSON object whose one known key, "cards", holds a
 * list that a Moshi-provided list adapter reads and writes. Reading returns null for a JSON null,
 * takes keys in any order, skips unknown ones, and leaves cards null when the key is absent, so {}
 * yields PodcastPinned with cards null.
 */
package com.torlelor.android.plus.shared.data.models.podcast

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import se.ansman.kotshi.NamedJsonAdapter

class KotshiPodcastPinnedJsonAdapter(moshi: Moshi) : NamedJsonAdapter<PodcastPinned>("KotshiJsonAdapter(PodcastPinned)") {
    /**
     * This is looked up once at construction, so the Moshi instance must already resolve
     * List<PodcastPinned.Card> or construction throws.
     */
    private val cardsAdapter = moshi.adapter<List<PodcastPinned.Card>>(Types.newParameterizedType(List::class.java, PodcastPinned.Card::class.java), emptySet<Annotation>(), "cards")

    private val options = JsonReader.Options.of("cards")

    @Suppress("DEPRECATION")
    override fun toJson(writer: JsonWriter, value: PodcastPinned?) {
        if (value == null) {
            writer.nullValue()
        } else {
            writer.beginObject()
            writer.name("cards")
            cardsAdapter.toJson(writer, value.cards)
            writer.endObject()
        }
    }

    override fun fromJson(reader: JsonReader): PodcastPinned? {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull()
        }

        reader.beginObject()

        var cardsValue: List<PodcastPinned.Card>? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    cardsValue = cardsAdapter.fromJson(reader)
                }
                -1 -> { // Unknown name, skip it.
                    // selectName returns -1 without consuming the name, so the name is skipped
                    // before its value to keep the reader aligned.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        return PodcastPinned(
            cards = cardsValue
        )
    }
}
