/*
 * Converts NewsStory, a title string plus a "modules" list, to and from JSON. The title is read
 * inline with a null check, the list goes to a Moshi list adapter for NewsStory.Module, and
 * unknown keys are skipped.
 */
package com.torlelor.android.plus.shared.data.models.news

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import se.ansman.kotshi.NamedJsonAdapter

internal class KotshiNewsStoryJsonAdapter(moshi: Moshi) : NamedJsonAdapter<NewsStory>("KotshiJsonAdapter(NewsStory)") {
  /**
   * Resolved once per adapter instance and used in both directions. Array entries may be null.
   */
  private val modulesAdapter: JsonAdapter<List<NewsStory.Module?>> = moshi.adapter(Types.newParameterizedType(List::class.java, NewsStory.Module::class.java), emptySet(), "modules")

  /**
   * 0 maps to "title" and 1 maps to "modules", and the when branches in fromJson depend on these
   * positions.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("title", "modules")

  override fun toJson(writer: JsonWriter, value: NewsStory?) {
    if (value == null) {
      writer.nullValue()
      return
    }
    writer.beginObject()
    writer.name("title")
    writer.value(value.title)
    writer.name("modules")
    modulesAdapter.toJson(writer, value.modules)
    writer.endObject()
  }

  @Suppress("ReplaceManualRangeWithIndicesCalls", "UNCHECKED_CAST")
  override fun fromJson(reader: JsonReader): NewsStory? {
    if (reader.peek() == JsonReader.Token.NULL) {
      return reader.nextNull()
    }
    reader.beginObject()
    var title: kotlin.String? = null
    var modules: List<NewsStory.Module?>? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          if (reader.peek() == JsonReader.Token.NULL) {
            // A null title is consumed and ignored, so {"title":null} gives the same result as
            // leaving the key out.
            reader.skipValue()
          } else {
            title = reader.nextString()
          }
        }
        // The list adapter receives the raw value, including a null, and a later duplicate
        // "modules" key replaces the earlier list.
        1 -> modules = modulesAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing keys reach the constructor as null. For example, {"modules":[]} gives title null and
    // an empty modules list.
    return NewsStory(
        title = title,
        modules = modules
    )
  }
}
