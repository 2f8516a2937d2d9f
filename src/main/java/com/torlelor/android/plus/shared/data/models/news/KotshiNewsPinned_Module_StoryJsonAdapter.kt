/*
 * Converts one pinned story between JSON and NewsPinned.Module.Story. The story has an id, title,
 * two Long values, a category, a list of readings and a thumbnail. Scalar keys are read inline,
 * each with its own null check, while the readings array goes to a Moshi list adapter whose
 * element type is Reading. Missing, null and unknown keys leave a field null or are dropped, so
 * any JSON object yields a Story. Parsing fails only when a known key holds a token that its next
 * call cannot read.
 */
package com.torlelor.android.plus.shared.data.models.news

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import se.ansman.kotshi.NamedJsonAdapter

internal class KotshiNewsPinned_Module_StoryJsonAdapter(moshi: Moshi) : NamedJsonAdapter<NewsPinned.Module.Story>("KotshiJsonAdapter(NewsPinned.Module.Story)") {
  private val readingsAdapter: JsonAdapter<List<NewsPinned.Module.Story.Reading>> = moshi.adapter(Types.newParameterizedType(List::class.java, NewsPinned.Module.Story.Reading::class.java), emptySet(), "readings")

  /**
   * Each index must match its when branch. Here 5 is "readings" and 6 is "thumbnailImage", the
   * reverse of the NewsStory story adapter, where thumbnailImage is 4 and readings is 5.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("internalID", "title", "published", "updatedAt", "primaryCategory", "readings", "thumbnailImage")

  override fun toJson(writer: JsonWriter, value: NewsPinned.Module.Story?) {
    if (value == null) {
      writer.nullValue()
      return
    }
    writer.beginObject()
    writer.name("internalID")
    writer.value(value.internalID)
    writer.name("title")
    // The property storyTitle is stored under the JSON key "title", and fromJson maps index 1 back
    // to storyTitle.
    writer.value(value.storyTitle)
    writer.name("published")
    writer.value(value.published)
    writer.name("updatedAt")
    writer.value(value.updatedAt)
    writer.name("primaryCategory")
    writer.value(value.primaryCategory)
    writer.name("readings")
    // The readings list is written in the same key order that the options list declares.
    readingsAdapter.toJson(writer, value.readings)
    writer.name("thumbnailImage")
    writer.value(value.thumbnailImage)
    writer.endObject()
  }

  @Suppress("ReplaceManualRangeWithIndicesCalls", "UNCHECKED_CAST")
  override fun fromJson(reader: JsonReader): NewsPinned.Module.Story? {
    if (reader.peek() == JsonReader.Token.NULL) {
      return reader.nextNull()
    }
    reader.beginObject()
    var internalID: kotlin.String? = null
    var storyTitle: kotlin.String? = null
    var published: kotlin.Long? = null
    var updatedAt: kotlin.Long? = null
    var primaryCategory: kotlin.String? = null
    var readings: List<NewsPinned.Module.Story.Reading>? = null
    var thumbnailImage: kotlin.String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // For every scalar key, a JSON null is skipped rather than assigned, so the variable
          // keeps the value from an earlier duplicate key or stays null.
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
            // nextLong throws for a fraction such as 1.5 or for a value beyond Long range. Nothing
            // here catches the exception, so the whole parse stops.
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
            primaryCategory = reader.nextString()
          }
        }
        // readings gets no inline null check; a JSON null is passed to the list adapter along with
        // everything else.
        5 -> readings = readingsAdapter.fromJson(reader)
        6 -> {
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            thumbnailImage = reader.nextString()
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
    // Every argument is passed by name, and unset ones arrive as null. For example, {"title":"x"}
    // yields storyTitle "x" with the other six fields null.
    return NewsPinned.Module.Story(
        internalID = internalID,
        storyTitle = storyTitle,
        published = published,
        updatedAt = updatedAt,
        primaryCategory = primaryCategory,
        readings = readings,
        thumbnailImage = thumbnailImage
    )
  }
}
