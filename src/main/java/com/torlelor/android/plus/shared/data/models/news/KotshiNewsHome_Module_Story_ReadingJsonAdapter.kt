/*
 * Converts a home-feed story's reading entry between JSON and NewsHome.Module.Story.Reading, which
 * holds a URL string and an integer duration. toJson writes both keys in a fixed order. fromJson
 * accepts keys in any order, keeps the two it knows and drops the rest.
 */
package com.torlelor.android.plus.shared.data.models.news

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import se.ansman.kotshi.NamedJsonAdapter

/**
 * The string passed to NamedJsonAdapter is what this adapter returns from toString.
 */
internal class KotshiNewsHome_Module_Story_ReadingJsonAdapter : NamedJsonAdapter<NewsHome.Module.Story.Reading>("KotshiJsonAdapter(NewsHome.Module.Story.Reading)") {
  /**
   * selectName returns positions in this list, so 0 is "url" and 1 is "durationMs". Reordering it
   * without also changing the when branches swaps the fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("url", "durationMs")

  override fun toJson(writer: JsonWriter, value: NewsHome.Module.Story.Reading?) {
    if (value == null) {
      writer.nullValue()
      return
    }
    writer.beginObject()
    writer.name("url")
    writer.value(value.url)
    writer.name("durationMs")
    writer.value(value.durationMs)
    writer.endObject()
  }

  @Suppress("ReplaceManualRangeWithIndicesCalls", "UNCHECKED_CAST")
  override fun fromJson(reader: JsonReader): NewsHome.Module.Story.Reading? {
    if (reader.peek() == JsonReader.Token.NULL) {
      return reader.nextNull()
    }
    reader.beginObject()
    var url: kotlin.String? = null
    var durationMs: kotlin.Int? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null is consumed and ignored, so a null key reads like an absent one. In
          // {"url":"a","url":null}, url stays "a".
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            url = reader.nextString()
          }
        }
        1 -> {
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            durationMs = reader.nextInt()
          }
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Keys that are missing or null reach the constructor as null. For example,
    // {"extra":1,"durationMs":900} skips "extra" and gives url null and durationMs 900.
    return NewsHome.Module.Story.Reading(
        url = url,
        durationMs = durationMs
    )
  }
}
