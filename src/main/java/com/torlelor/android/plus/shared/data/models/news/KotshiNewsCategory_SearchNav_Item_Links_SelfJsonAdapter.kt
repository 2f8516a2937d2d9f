/*
 * Reads and writes the innermost Self object, a JSON object with one string field, href. Unlike
 * the other adapters here, it takes no Moshi instance, because href is handled on the reader and
 * writer directly and no nested adapter is needed.
 */
package com.torlelor.android.plus.shared.data.models.news

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Token.NULL
import com.squareup.moshi.JsonWriter
import se.ansman.kotshi.NamedJsonAdapter

class KotshiNewsCategory_SearchNav_Item_Links_SelfJsonAdapter : NamedJsonAdapter<NewsCategory.SearchNav.Item.Links.Self>("KotshiJsonAdapter(NewsCategory.SearchNav.Item.Links.Self)") {

    private val options = JsonReader.Options.of("href")

    override fun toJson(writer: JsonWriter, value: NewsCategory.SearchNav.Item.Links.Self?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("href").value(value.href)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): NewsCategory.SearchNav.Item.Links.Self? {
        if (reader.peek() == NULL) {
            return reader.nextNull()
        }
        // Null until an href key with a non-null value is read, so {} yields Self(href = null).
        var href: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A null href is skipped, keeping href null, since nextString throws on a null
                    // token. A number under href is accepted by nextString and returned in its
                    // string form.
                    if (reader.peek() == NULL) {
                        reader.skipValue()
                    } else {
                        href = reader.nextString()
                    }
                }
            }
        }
        reader.endObject()
        return NewsCategory.SearchNav.Item.Links.Self(
            href = href
        )
    }
}
