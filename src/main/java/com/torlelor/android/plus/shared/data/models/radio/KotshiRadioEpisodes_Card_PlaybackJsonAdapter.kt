/*
 * Maps Playback to a JSON object holding one string, "wifi", which is read directly with no nested
 * adapter. Unknown keys are skipped, so extra fields in the response do not stop parsing.
 */
package com.torlelor.android.plus.shared.data.models.radio

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import se.ansman.kotshi.NamedJsonAdapter

internal class KotshiRadioEpisodes_Card_PlaybackJsonAdapter :
    NamedJsonAdapter<RadioEpisodes.Card.Playback>("KotshiJsonAdapter(RadioEpisodes.Card.Playback)")
    {
  private val options: JsonReader.Options = JsonReader.Options.of("wifi")

  override fun toJson(writer: JsonWriter, value: RadioEpisodes.Card.Playback?) {
    if (value == null) {
      writer.nullValue()
      return
    }

    writer.beginObject()
    writer.name("wifi")
    writer.value(value.wifi)
    writer.endObject()
  }

  override fun fromJson(reader: JsonReader): RadioEpisodes.Card.Playback? {
    if (reader.peek() == JsonReader.Token.NULL) {
      return reader.nextNull()
    }

    var wifi: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A null token is skipped rather than passed to nextString, which would throw on it, and
        // wifi keeps its previous value.
        0 -> wifi = if (reader.peek() == JsonReader.Token.NULL) {
          reader.skipValue()
          wifi
        } else {
          reader.nextString()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return RadioEpisodes.Card.Playback(
      wifi = wifi
    )
  }
}
