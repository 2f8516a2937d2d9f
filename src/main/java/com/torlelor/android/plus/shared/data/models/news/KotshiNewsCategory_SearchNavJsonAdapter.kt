/*
 * Converts a SearchNav to and from a JSON object with a single recognised key, items. Its array is
 * decoded through the list adapter that Moshi builds for a List of Item, which in turn decodes
 * each entry as an Item. Every other key is skipped while reading, and writing emits just the
 * items field.
 */
package com.torlelor.android.plus.shared.data.models.news

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Token.NULL
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import se.ansman.kotshi.NamedJsonAdapter

class KotshiNewsCategory_SearchNavJsonAdapter(moshi: Moshi) : NamedJsonAdapter<NewsCategory.SearchNav>("KotshiJsonAdapter(NewsCategory.SearchNav)") {

    /**
     * Resolved once per instance. The element type Item makes Moshi route each array entry to the
     * Item adapter.
     */
    private val itemsAdapter: JsonAdapter<List<NewsCategory.SearchNav.Item?>> = moshi.adapter(Types.newParameterizedType(List::class.java, NewsCategory.SearchNav.Item::class.java), setOf(), "items")

    private val options = JsonReader.Options.of("items")

    override fun toJson(writer: JsonWriter, value: NewsCategory.SearchNav?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("items")
        itemsAdapter.toJson(writer, value.items)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): NewsCategory.SearchNav? {
        if (reader.peek() == NULL) {
            return reader.nextNull()
        }
        // Left null when items is absent. If items appears twice, the second array replaces the
        // first.
        var items: List<NewsCategory.SearchNav.Item?>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Index 0 is items, the only name in options. Any other key returns -1, and its name
            // and whole value are skipped so the reader stays aligned on the next key.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    items = itemsAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        return NewsCategory.SearchNav(
            items = items
        )
    }
}
