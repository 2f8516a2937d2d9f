/*
 * Converts an Item.Links to and from a JSON object whose only recognised key is self. The nested
 * object under self is passed to the Self adapter that Moshi resolves, so parsing descends one
 * more level there. Unknown keys are skipped without error, and the result is built only after
 * endObject has consumed the closing brace.
 */
package com.torlelor.android.plus.shared.data.models.news

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Token.NULL
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import se.ansman.kotshi.NamedJsonAdapter

class KotshiNewsCategory_SearchNav_Item_LinksJsonAdapter(moshi: Moshi) : NamedJsonAdapter<NewsCategory.SearchNav.Item.Links>("KotshiJsonAdapter(NewsCategory.SearchNav.Item.Links)") {

    /**
     * Obtained from Moshi once at construction and reused for every read and write of the self
     * field.
     */
    private val selfAdapter: JsonAdapter<NewsCategory.SearchNav.Item.Links.Self> = moshi.adapter(NewsCategory.SearchNav.Item.Links.Self::class.java, setOf(), "self")

    private val options = JsonReader.Options.of("self")

    override fun toJson(writer: JsonWriter, value: NewsCategory.SearchNav.Item.Links?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("self")
        selfAdapter.toJson(writer, value.self)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): NewsCategory.SearchNav.Item.Links? {
        if (reader.peek() == NULL) {
            return reader.nextNull()
        }
        // Remains null if self is missing; otherwise holds whatever the Self adapter returned for
        // the last self key seen.
        var self: NewsCategory.SearchNav.Item.Links.Self? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // 0 means self. On -1, the key's name and value are both skipped, so an extra field
            // such as "related" is ignored instead of being read as self.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    self = selfAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        return NewsCategory.SearchNav.Item.Links(
            self = self
        )
    }
}
