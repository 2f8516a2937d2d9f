/*
 * Maps DfpTarget to a JSON object with the single string key "ni". It needs no Moshi instance
 * because that one field is read and written directly. A JSON null for the whole object reads as
 * null, and unknown keys are skipped.
 */
package com.torlelor.android.plus.shared.data.models.radio

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import se.ansman.kotshi.NamedJsonAdapter

internal class KotshiRadioEpisodes_Card_AdParams_DfpTargetJsonAdapter :
    NamedJsonAdapter<RadioEpisodes.Card.AdParams.DfpTarget>("KotshiJsonAdapter(RadioEpisodes.Card.AdParams.DfpTarget)")
    {
  private val options: JsonReader.Options = JsonReader.Options.of("ni")

  override fun toJson(writer: JsonWriter, value: RadioEpisodes.Card.AdParams.DfpTarget?) {
    if (value == null) {
      writer.nullValue()
      return
    }

    writer.beginObject()
    writer.name("ni")
    writer.value(value.ni)
    writer.endObject()
  }

  override fun fromJson(reader: JsonReader): RadioEpisodes.Card.AdParams.DfpTarget? {
    if (reader.peek() == JsonReader.Token.NULL) {
      return reader.nextNull()
    }

    var ni: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null is consumed without changing ni, so ni stays null unless an earlier "ni" in
        // the same object set it.
        0 -> ni = if (reader.peek() == JsonReader.Token.NULL) {
          reader.skipValue()
          ni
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
    return RadioEpisodes.Card.AdParams.DfpTarget(
      ni = ni
    )
  }
}
