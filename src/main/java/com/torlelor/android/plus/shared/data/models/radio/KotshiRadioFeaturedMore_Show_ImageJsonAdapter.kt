/*
 * Maps RadioFeaturedMore.Show.Image to and from a JSON object with the string keys "big" and
 * "mid". It needs no other adapters, so it takes no Moshi instance.
 */
package com.torlelor.android.plus.shared.data.models.radio

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import se.ansman.kotshi.NamedJsonAdapter

class KotshiRadioFeaturedMore_Show_ImageJsonAdapter() :
  NamedJsonAdapter<RadioFeaturedMore.Show.Image>("KotshiJsonAdapter(RadioFeaturedMore.Show.Image)") {
  /**
   * The index of each name here is the case number that selectName returns in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("big", "mid")

  override fun toJson(writer: JsonWriter, value: RadioFeaturedMore.Show.Image?) {
    if (value == null) {
      writer.nullValue(); return
    }

    writer.beginObject()
    writer.name("big").value(value.big)
    writer.name("mid").value(value.mid)
    writer.endObject()

  }

  override fun fromJson(reader: JsonReader): RadioFeaturedMore.Show.Image? {
    if (reader.peek() == JsonReader.Token.NULL) return reader.nextNull<RadioFeaturedMore.Show.Image>()

    var arg0: String? = null
    var arg1: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null is consumed and leaves big as null. A repeated key replaces an earlier
          // string, but never with null.
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            arg0 = reader.nextString()
          }
        }

        1 -> {
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            arg1 = reader.nextString()
          }
        }

        -1 -> {
                                                                // Keys other than big and mid are read past and
                                                                // dropped, so a round trip loses them.
                                                                reader.skipName()
                                                                reader.skipValue()
                                                           }
      }
    }
    reader.endObject()

    // An empty object yields an Image with both fields null.
    return RadioFeaturedMore.Show.Image(arg0, arg1)
  }
}
