/*
 * Converts a NewsHome.Module to and from a JSON object whose one recognised key is stories. The
 * array under stories goes through a Moshi list adapter that decodes each entry with the Story
 * adapter. Unknown keys are skipped, and stories stays null when absent.
 */
package com.torlelor.android.plus.shared.data.models.news

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Token.NULL
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import se.ansman.kotshi.NamedJsonAdapter

class KotshiNewsHome_ModuleJsonAdapter(moshi: Moshi) : NamedJsonAdapter<NewsHome.Module>("KotshiJsonAdapter(NewsHome.Module)") {

    /**
     * Resolved once at construction. The declared element type Story? allows the list to hold null
     * entries.
     */
    private val storiesAdapter: JsonAdapter<List<NewsHome.Module.Story?>> = moshi.adapter(Types.newParameterizedType(List::class.java, NewsHome.Module.Story::class.java), setOf(), "stories")

    private val options = JsonReader.Options.of("stories")

    override fun toJson(writer: JsonWriter, value: NewsHome.Module?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("stories")
        storiesAdapter.toJson(writer, value.stories)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): NewsHome.Module? {
        if (reader.peek() == NULL) {
            return reader.nextNull()
        }
        // Left null unless a stories key is read. With two stories keys, the last array wins.
        var stories: List<NewsHome.Module.Story?>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives 0 for stories and -1 for everything else. On -1, both name and
            // value are skipped so the loop resumes at the next key.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    stories = storiesAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        return NewsHome.Module(
            stories = stories
        )
    }
}
