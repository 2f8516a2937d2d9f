/*
 * Converts NewsStory.Module, an object carrying only a "stories" list, to and from JSON. The list
 * adapter from Moshi reads and writes each story, and this class frames the object and drops keys
 * it does not recognize.
 */
package com.torlelor.android.plus.shared.data.models.news

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import se.ansman.kotshi.NamedJsonAdapter

internal class KotshiNewsStory_ModuleJsonAdapter(moshi: Moshi) : NamedJsonAdapter<NewsStory.Module>("KotshiJsonAdapter(NewsStory.Module)") {
  /**
   * Requested once at construction for List of NewsStory.Module.Story, with nullable elements, and
   * reused on every call.
   */
  private val storiesAdapter: JsonAdapter<List<NewsStory.Module.Story?>> = moshi.adapter(Types.newParameterizedType(List::class.java, NewsStory.Module.Story::class.java), emptySet(), "stories")

  private val options: JsonReader.Options = JsonReader.Options.of("stories")

  override fun toJson(writer: JsonWriter, value: NewsStory.Module?) {
    if (value == null) {
      writer.nullValue()
      return
    }
    writer.beginObject()
    writer.name("stories")
    storiesAdapter.toJson(writer, value.stories)
    writer.endObject()
  }

  @Suppress("ReplaceManualRangeWithIndicesCalls", "UNCHECKED_CAST")
  override fun fromJson(reader: JsonReader): NewsStory.Module? {
    if (reader.peek() == JsonReader.Token.NULL) {
      return reader.nextNull()
    }
    reader.beginObject()
    var stories: List<NewsStory.Module.Story?>? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // No inline null check is made, so a JSON null is passed to the list adapter. Repeating
        // the key keeps only the last list.
        0 -> stories = storiesAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Even {} yields a Module, with stories set to null.
    return NewsStory.Module(
        stories = stories
    )
  }
}
