/*
 * Converts one story in a NewsStory module between JSON and NewsStory.Module.Story. The story has
 * an id, title, two Long values, a thumbnail and a readings list. Scalars are read inline with a
 * null check, and readings go through a Moshi list adapter whose elements are Reading. Missing,
 * null and unknown keys never fail the parse; only an unreadable token under a known key does.
 */
package com.torlelor.android.plus.shared.data.models.news

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import se.ansman.kotshi.NamedJsonAdapter

internal class KotshiNewsStory_Module_StoryJsonAdapter(moshi: Moshi) : NamedJsonAdapter<NewsStory.Module.Story>("KotshiJsonAdapter(NewsStory.Module.Story)") {
  private val readingsAdapter: JsonAdapter<List<NewsStory.Module.Story.Reading>> = moshi.adapter(Types.newParameterizedType(List::class.java, NewsStory.Module.Story.Reading::class.java), emptySet(), "readings")

  /**
   * Index 4 is "thumbnailImage" and index 5 is "readings", matching the when branches below and
   * the write order in toJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("internalID", "title", "published", "updatedAt", "thumbnailImage", "readings")

  override fun toJson(writer: JsonWriter, value: NewsStory.Module.Story?) {
    if (value == null) {
      writer.nullValue()
      return
    }
    writer.beginObject()
    writer.name("internalID")
    writer.value(value.internalID)
    writer.name("title")
    // The property storyTitle is written under the JSON key "title", and index 1 in fromJson maps
    // that key back to storyTitle.
    writer.value(value.storyTitle)
    writer.name("published")
    writer.value(value.published)
    writer.name("updatedAt")
    writer.value(value.updatedAt)
    writer.name("thumbnailImage")
    writer.value(value.thumbnailImage)
    writer.name("readings")
    readingsAdapter.toJson(writer, value.readings)
    writer.endObject()
  }

  @Suppress("ReplaceManualRangeWithIndicesCalls", "UNCHECKED_CAST")
  override fun fromJson(reader: JsonReader): NewsStory.Module.Story? {
    if (reader.peek() == JsonReader.Token.NULL) {
      return reader.nextNull()
    }
    reader.beginObject()
    var internalID: kotlin.String? = null
    var storyTitle: kotlin.String? = null
    var published: kotlin.Long? = null
    var updatedAt: kotlin.Long? = null
    var thumbnailImage: kotlin.String? = null
    var readings: List<NewsStory.Module.Story.Reading>? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // As with each scalar key, a JSON null is skipped, so it never erases a value that an
          // earlier duplicate key already set.
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            internalID = reader.nextString()
          }
        }
        1 -> {
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            storyTitle = reader.nextString()
          }
        }
        2 -> {
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            // A fraction such as 1.5, or a value beyond Long range, makes nextLong throw and ends
            // the parse.
            published = reader.nextLong()
          }
        }
        3 -> {
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            updatedAt = reader.nextLong()
          }
        }
        4 -> {
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            thumbnailImage = reader.nextString()
          }
        }
        // A null readings value is passed to the list adapter, and a later duplicate key replaces
        // the earlier list.
        5 -> readings = readingsAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Unset values arrive as null. For example, {"internalID":"7","x":true} gives internalID "7"
    // with the other five fields null, after skipping "x".
    return NewsStory.Module.Story(
        internalID = internalID,
        storyTitle = storyTitle,
        published = published,
        updatedAt = updatedAt,
        thumbnailImage = thumbnailImage,
        readings = readings
    )
  }
}
