/*
 * Converts NewsPinned.Module, an object whose only known key is "stories", to and from JSON. The
 * list and each story in it are handed to a list adapter from Moshi, while this class frames the
 * object and discards any other key.
 */
package com.torlelor.android.plus.shared.data.models.news

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import se.ansman.kotshi.NamedJsonAdapter

internal class KotshiNewsPinned_ModuleJsonAdapter(moshi: Moshi) : NamedJsonAdapter<NewsPinned.Module>("KotshiJsonAdapter(NewsPinned.Module)") {
  /**
   * Looked up once at construction for List of NewsPinned.Module.Story, with nullable elements,
   * and shared by toJson and fromJson.
   */
  private val storiesAdapter: JsonAdapter<List<NewsPinned.Module.Story?>> = moshi.adapter(Types.newParameterizedType(List::class.java, NewsPinned.Module.Story::class.java), emptySet(), "stories")

  private val options: JsonReader.Options = JsonReader.Options.of("stories")

  override fun toJson(writer: JsonWriter, value: NewsPinned.Module?) {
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
  override fun fromJson(reader: JsonReader): NewsPinned.Module? {
    if (reader.peek() == JsonReader.Token.NULL) {
      return reader.nextNull()
    }
    reader.beginObject()
    var stories: List<NewsPinned.Module.Story?>? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // The whole value, including a JSON null, goes to the list adapter. A repeated "stories"
        // key overwrites the earlier list.
        0 -> stories = storiesAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Any object gives a Module here; for example, {"other":[1]} yields stories null after the
    // unknown key is skipped.
    return NewsPinned.Module(
        stories = stories
    )
  }
}
