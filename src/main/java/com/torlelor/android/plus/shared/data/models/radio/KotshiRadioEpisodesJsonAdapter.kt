/*
 * Converts RadioEpisodes to and from a JSON object whose only recognized key is "cards", and
 * passes the list itself to a Moshi list adapter for Card elements. Reading and writing mirror
 * each other, so a value written by toJson reads back through fromJson with the same cards.
 */
package com.torlelor.android.plus.shared.data.models.radio

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import se.ansman.kotshi.NamedJsonAdapter

internal class KotshiRadioEpisodesJsonAdapter(moshi: Moshi) :
    NamedJsonAdapter<RadioEpisodes>("KotshiJsonAdapter(RadioEpisodes)") {
  /**
   * Built from a parameterized List type, so each element goes through whatever Card adapter this
   * Moshi instance resolves.
   */
  private val cardsAdapter: JsonAdapter<List<RadioEpisodes.Card?>?> =
      moshi.adapter<List<RadioEpisodes.Card?>?>(Types.newParameterizedType(List::class.java, RadioEpisodes.Card::class.java), emptySet(),
      "cards")

  private val options: JsonReader.Options = JsonReader.Options.of("cards")

  override fun toJson(writer: JsonWriter, value: RadioEpisodes?) {
    if (value == null) {
      writer.nullValue()
      return
    }

    writer.beginObject()
    writer.name("cards")
    cardsAdapter.toJson(writer, value.cards)
    writer.endObject()
  }

  override fun fromJson(reader: JsonReader): RadioEpisodes? {
    if (reader.peek() == JsonReader.Token.NULL) {
      return reader.nextNull()
    }

    // Stays null when "cards" is absent, and a repeated key keeps the last value read.
    var cards: List<RadioEpisodes.Card?>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> cards = cardsAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return RadioEpisodes(
      cards = cards
    )
  }
}
