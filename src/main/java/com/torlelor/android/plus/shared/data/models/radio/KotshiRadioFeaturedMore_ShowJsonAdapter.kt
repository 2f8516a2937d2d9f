/*
 * Reads and writes a RadioFeaturedMore.Show as a flat JSON object, mapping "id" to
 * episodeNameParam and "title" to readableShowName. "image" is nested through a Moshi adapter for
 * Show.Image. No property is tracked for defaults: any key that is missing from the input, or
 * given as JSON null, leaves its argument null for the constructor.
 */
package com.torlelor.android.plus.shared.data.models.radio

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import se.ansman.kotshi.NamedJsonAdapter

class KotshiRadioFeaturedMore_ShowJsonAdapter(moshi: Moshi) :
  NamedJsonAdapter<RadioFeaturedMore.Show>("KotshiJsonAdapter(RadioFeaturedMore.Show)") {
  private val imageAdapter =
    moshi.adapter<RadioFeaturedMore.Show.Image>(RadioFeaturedMore.Show.Image::class.java, emptySet(),
        "image")
  private val options: JsonReader.Options = JsonReader.Options.of("description", "id", "image",
      "title")

  override fun toJson(writer: JsonWriter, value: RadioFeaturedMore.Show?) {
    if (value == null) {
      writer.nullValue(); return
    }

    writer.beginObject()
    // toJson writes all four keys in a fixed order, passing null values to the writer as they are.
    writer.name("description").value(value.description)
    writer.name("id").value(value.episodeNameParam)
    writer.name("image")
    imageAdapter.toJson(writer, value.image)
    writer.name("title").value(value.readableShowName)
    writer.endObject()

  }

  override fun fromJson(reader: JsonReader): RadioFeaturedMore.Show? {
    if (reader.peek() == JsonReader.Token.NULL) return reader.nextNull<RadioFeaturedMore.Show>()

    var arg0: String? = null
    var arg1: String? = null
    var arg2: RadioFeaturedMore.Show.Image? = null
    var arg3: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, except that a later null is skipped and the
      // earlier string is kept.
      when (reader.selectName(options)) {
        0 -> {
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            // nextString also accepts a JSON number and returns it as text. Other token kinds make
            // it throw.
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

        2 -> {
          // The image adapter gets the value even when it is null, so its own null handling
          // decides arg2.
          arg2 = imageAdapter.fromJson(reader)
        }

        3 -> {
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            arg3 = reader.nextString()
          }
        }

        -1 -> {
                                                                reader.skipName()
                                                                reader.skipValue()
                                                           }
      }
    }
    reader.endObject()

    // Arguments go in the order description, id, image, title, matching the options table.
    return RadioFeaturedMore.Show(arg0, arg1, arg2, arg3)
  }
}
