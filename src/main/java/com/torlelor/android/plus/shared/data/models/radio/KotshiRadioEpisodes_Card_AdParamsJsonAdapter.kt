/*
 * Maps AdParams to a JSON object with the single key "dfpTarget", and passes the nested object to
 * the DfpTarget adapter obtained from Moshi. Any other key is skipped on read, and a JSON null for
 * the whole object reads back as null.
 */
package com.torlelor.android.plus.shared.data.models.radio

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import se.ansman.kotshi.NamedJsonAdapter

internal class KotshiRadioEpisodes_Card_AdParamsJsonAdapter(moshi: Moshi) :
    NamedJsonAdapter<RadioEpisodes.Card.AdParams>("KotshiJsonAdapter(RadioEpisodes.Card.AdParams)")
    {
  /**
   * Resolved once when this adapter is constructed, then reused for every read and write.
   */
  private val dfpTargetAdapter: JsonAdapter<RadioEpisodes.Card.AdParams.DfpTarget> =
      moshi.adapter<RadioEpisodes.Card.AdParams.DfpTarget>(RadioEpisodes.Card.AdParams.DfpTarget::class.java,
      emptySet(), "dfpTarget")

  private val options: JsonReader.Options = JsonReader.Options.of("dfpTarget")

  override fun toJson(writer: JsonWriter, value: RadioEpisodes.Card.AdParams?) {
    if (value == null) {
      writer.nullValue()
      return
    }

    writer.beginObject()
    writer.name("dfpTarget")
    dfpTargetAdapter.toJson(writer, value.dfpTarget)
    writer.endObject()
  }

  override fun fromJson(reader: JsonReader): RadioEpisodes.Card.AdParams? {
    if (reader.peek() == JsonReader.Token.NULL) {
      return reader.nextNull()
    }

    // Left null when the key is missing, and a repeated key keeps the last value read.
    var dfpTarget: RadioEpisodes.Card.AdParams.DfpTarget? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> dfpTarget = dfpTargetAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return RadioEpisodes.Card.AdParams(
      dfpTarget = dfpTarget
    )
  }
}
