/*
 * Converts a PodcastEpisodes object to and from a JSON object with one key, "cards", which holds
 * an array. Each element of that array goes through the adapter that the Moshi instance supplies
 * for PodcastEpisodes.Card. toJson always writes the one key. fromJson accepts that key anywhere
 * in the object, skips any other keys and builds the object from what it found.
 */
package com.torlelor.android.plus.shared.data.models.podcast

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import se.ansman.kotshi.NamedJsonAdapter

class KotshiPodcastEpisodesJsonAdapter(moshi: Moshi) : NamedJsonAdapter<PodcastEpisodes>("KotshiJsonAdapter(PodcastEpisodes)") {

    /**
     * The adapter is looked up once, at construction. The last argument only labels this field in
     * Moshi's error messages.
     */
    private val cardsAdapter: JsonAdapter<List<PodcastEpisodes.Card?>?> = moshi.adapter(Types.newParameterizedType(List::class.java, PodcastEpisodes.Card::class.java), kotlin.collections.emptySet(), "cards")

    private val options: JsonReader.Options = JsonReader.Options.of("cards")

    override fun toJson(writer: JsonWriter, value: PodcastEpisodes?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("cards")
        this.cardsAdapter.toJson(writer, value.cards)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): PodcastEpisodes? {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull<PodcastEpisodes>()
        }
        var cards: List<PodcastEpisodes.Card?>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // If "cards" appears twice, the later list overwrites the earlier one. If the key
                // is missing, the result holds null cards.
                0 -> cards = this.cardsAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return PodcastEpisodes(cards = cards)
    }
}
