/*
 * Converts NewsPinned, an object with a single "modules" list, to and from JSON. The list and its
 * elements are handled by a list adapter that Moshi supplies, so this class only opens and closes
 * the object and skips keys it does not know.
 */
package com.torlelor.android.plus.shared.data.models.news

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import se.ansman.kotshi.NamedJsonAdapter

internal class KotshiNewsPinnedJsonAdapter(moshi: Moshi) : NamedJsonAdapter<NewsPinned>("KotshiJsonAdapter(NewsPinned)") {
  /**
   * Resolved once when the adapter is built and reused for every read and write. The element type
   * allows null entries inside the array.
   */
  private val modulesAdapter: JsonAdapter<List<NewsPinned.Module?>> = moshi.adapter(Types.newParameterizedType(List::class.java, NewsPinned.Module::class.java), emptySet(), "modules")

  private val options: JsonReader.Options = JsonReader.Options.of("modules")

  override fun toJson(writer: JsonWriter, value: NewsPinned?) {
    if (value == null) {
      writer.nullValue()
      return
    }
    writer.beginObject()
    writer.name("modules")
    modulesAdapter.toJson(writer, value.modules)
    writer.endObject()
  }

  @Suppress("ReplaceManualRangeWithIndicesCalls", "UNCHECKED_CAST")
  override fun fromJson(reader: JsonReader): NewsPinned? {
    if (reader.peek() == JsonReader.Token.NULL) {
      return reader.nextNull()
    }
    reader.beginObject()
    var modules: List<NewsPinned.Module?>? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // There is no null check before this call, so a JSON null goes straight to the list
        // adapter; Moshi's standard list adapter reads it as null. If the key appears twice, the
        // later list replaces the earlier one.
        0 -> modules = modulesAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An object without "modules", such as {}, still produces a NewsPinned, with modules set to
    // null.
    return NewsPinned(
        modules = modules
    )
  }
}
