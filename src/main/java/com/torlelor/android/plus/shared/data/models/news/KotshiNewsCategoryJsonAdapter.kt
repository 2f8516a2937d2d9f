/*
 * Converts a NewsCategory to and from a JSON object whose only recognised key is searchNav. The
 * array under that key goes through a list adapter obtained from Moshi, and that adapter hands
 * each element to the SearchNav adapter. Nothing is kept between calls except the adapter and
 * options built at construction.
 */
package com.torlelor.android.plus.shared.data.models.news

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Token.NULL
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import se.ansman.kotshi.NamedJsonAdapter

class KotshiNewsCategoryJsonAdapter(moshi: Moshi) : NamedJsonAdapter<NewsCategory>("KotshiJsonAdapter(NewsCategory)") {

    /**
     * Looked up once per instance. Because the type is parameterized as List of SearchNav, Moshi
     * picks a list adapter that decodes each element as a SearchNav.
     */
    private val searchNavAdapter: JsonAdapter<List<NewsCategory.SearchNav?>> = moshi.adapter(Types.newParameterizedType(List::class.java, NewsCategory.SearchNav::class.java), setOf(), "searchNav")

    private val options = JsonReader.Options.of("searchNav")

    override fun toJson(writer: JsonWriter, value: NewsCategory?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("searchNav")
        searchNavAdapter.toJson(writer, value.searchNav)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): NewsCategory? {
        if (reader.peek() == NULL) {
            return reader.nextNull()
        }
        // Stays null when searchNav never appears, so {} gives NewsCategory(searchNav = null). A
        // repeated key overwrites it, so the last one wins.
        var searchNav: List<NewsCategory.SearchNav?>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns 0 for searchNav and -1 for any other key. Both the name and the
            // value of an unknown key must be skipped, or the next hasNext or selectName would
            // land in the middle of that value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    searchNav = searchNavAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        return NewsCategory(
            searchNav = searchNav
        )
    }
}
