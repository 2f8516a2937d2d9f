/*
 * Converts a pinned story's reading entry between JSON and NewsPinned.Module.Story.Reading. The
 * entry holds a URL, a voice string and an integer duration. Unlike the home-feed reading adapter,
 * it adds "voice" at index 1, which moves durationMs to index 2.
 */
package com.torlelor.android.plus.shared.data.models.news

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import se.ansman.kotshi.NamedJsonAdapter

internal class KotshiNewsPinned_Module_Story_ReadingJsonAdapter : NamedJsonAdapter<NewsPinned.Module.Story.Reading>("KotshiJsonAdapter(NewsPinned.Module.Story.Reading)") {
  /**
   * These positions are the values selectName returns, and the when branches below depend on them.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("url", "voice", "durationMs")

  override fun toJson(writer: JsonWriter, value: NewsPinned.Module.Story.Reading?) {
    if (value == null) {
      writer.nullValue()
      return
    }
    writer.beginObject()
    writer.name("url")
    writer.value(value.url)
    writer.name("voice")
    writer.value(value.voice)
    writer.name("durationMs")
    writer.value(value.durationMs)
    writer.endObject()
  }

  @Suppress("ReplaceManualRangeWithIndicesCalls", "UNCHECKED_CAST")
  override fun fromJson(reader: JsonReader): NewsPinned.Module.Story.Reading? {
    if (reader.peek() == JsonReader.Token.NULL) {
      // Reading a JSON null for the whole entry gives a null Reading, not a Reading with empty
      // fields.
      return reader.nextNull()
    }
    reader.beginObject()
    var url: kotlin.String? = null
    var voice: kotlin.String? = null
    var durationMs: kotlin.Int? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            url = reader.nextString()
          }
        }
        1 -> {
          // A null voice is skipped in the same way as the other keys, so voice stays null unless
          // a non-null value appears.
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            voice = reader.nextString()
          }
        }
        2 -> {
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            // The largest Int is 2147483647, which is about 24.8 days in milliseconds. A larger
            // durationMs, such as 3000000000, makes nextInt throw.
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
    // For example, {"voice":"v","foo":[1,2],"durationMs":1200} gives url null, voice "v" and
    // durationMs 1200; the array under "foo" is skipped as a whole.
    return NewsPinned.Module.Story.Reading(
        url = url,
        voice = voice,
        durationMs = durationMs
    )
  }
}
