/*
 * Converts a NewsHome to and from a JSON object whose only recognised key is modules. The array
 * under modules is decoded by a list adapter from Moshi, which passes each entry to the Module
 * adapter, and from there to stories and readings. Any other top-level key is skipped, so extra
 * fields in the payload do not stop parsing.
 */
package com.torlelor.android.plus.shared.data.models.news

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Token.NULL
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import se.ansman.kotshi.NamedJsonAdapter

class KotshiNewsHomeJsonAdapter(moshi: Moshi) : NamedJsonAdapter<NewsHome>("KotshiJsonAdapter(NewsHome)") {

    /**
     * Built once per instance. Unlike the other list fields here, the Kotlin element type is
     * declared as a non-null Module.
     */
    private val modulesAdapter: JsonAdapter<List<NewsHome.Module>> = moshi.adapter(Types.newParameterizedType(List::class.java, NewsHome.Module::class.java), setOf(), "modules")

    private val options = JsonReader.Options.of("modules")

    override fun toJson(writer: JsonWriter, value: NewsHome?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("modules")
        modulesAdapter.toJson(writer, value.modules)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): NewsHome? {
        if (reader.peek() == NULL) {
            return reader.nextNull()
        }
        // Null when modules never appears. A later modules key replaces an earlier one.
        var modules: List<NewsHome.Module>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // 0 is modules. Other keys give -1 and are skipped name and value together.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    modules = modulesAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        return NewsHome(
            modules = modules
        )
    }
}
