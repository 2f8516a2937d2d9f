/*
 * Maps a SearchNav.Item to and from a JSON object in which the key title carries the item's
 * category string and links holds a nested object. The title string is read and written directly
 * on the reader and writer. The links object is delegated to the Links adapter that Moshi
 * supplies. The two keys may come in any order, and keys not in options are skipped.
 */
package com.torlelor.android.plus.shared.data.models.news

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Token.NULL
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import se.ansman.kotshi.NamedJsonAdapter

class KotshiNewsCategory_SearchNav_ItemJsonAdapter(moshi: Moshi) : NamedJsonAdapter<NewsCategory.SearchNav.Item>("KotshiJsonAdapter(NewsCategory.SearchNav.Item)") {

    private val linksAdapter: JsonAdapter<NewsCategory.SearchNav.Item.Links> = moshi.adapter(NewsCategory.SearchNav.Item.Links::class.java, setOf(), "links")

    /**
     * The order here fixes the selectName results: title is 0 and links is 1. Reordering these
     * names without also changing the when branches would swap the fields.
     */
    private val options = JsonReader.Options.of("title", "links")

    override fun toJson(writer: JsonWriter, value: NewsCategory.SearchNav.Item?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        // The JSON name title is filled from the category property, matching the read side, where
        // title is stored into category.
        writer.name("title").value(value.category)
        writer.name("links")
        linksAdapter.toJson(writer, value.links)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): NewsCategory.SearchNav.Item? {
        if (reader.peek() == NULL) {
            return reader.nextNull()
        }
        var category: String? = null
        var links: NewsCategory.SearchNav.Item.Links? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null is consumed with skipValue and leaves category null, because
                    // nextString throws on a null token. A numeric title such as 5 is returned by
                    // nextString as "5".
                    if (reader.peek() == NULL) {
                        reader.skipValue()
                    } else {
                        category = reader.nextString()
                    }
                }
                // The nested object is read in full by the Links adapter, which leaves the reader
                // positioned at the next key of this object.
                1 -> links = linksAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return NewsCategory.SearchNav.Item(
            category = category,
            links = links
        )
    }
}
