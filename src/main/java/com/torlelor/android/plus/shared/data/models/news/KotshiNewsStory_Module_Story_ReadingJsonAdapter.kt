/*
 * Converts NewsStory.Module.Story.Reading to and from a JSON object with the keys "url" and
 * "durationMs", using Moshi's streaming reader and writer. When reading, the options table maps
 * each key to an index that the when block switches on. A JSON null for either field leaves that
 * field null, and unknown keys are skipped.
 */
package com.torlelor.android.plus.shared.data.models.news

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import se.ansman.kotshi.NamedJsonAdapter

internal class KotshiNewsStory_Module_Story_ReadingJsonAdapter :
    NamedJsonAdapter<NewsStory.Module.Story.Reading>("KotshiJsonAdapter(NewsStory.Module.Story.Reading)") {
    /**
     * The index order (url is 0, durationMs is 1) must match the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("url", "durationMs")

    override fun toJson(writer: JsonWriter, value: NewsStory.Module.Story.Reading?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("url").value(value.url)
        writer.name("durationMs").value(value.durationMs)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): NewsStory.Module.Story.Reading? {
        // A top-level JSON null gives a null Reading instead of an object.
        if (reader.peek() == JsonReader.Token.NULL) return reader.nextNull()
        var _url: String? = null
        var durationMs: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        _url = reader.nextString()
                    }
                }
                1 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        // Moshi's nextInt throws if the number is fractional or does not fit in an
                        // Int, for example 1.5.
                        durationMs = reader.nextInt()
                    }
                }
                -1 -> {
                    // Unknown keys must have both their name and value consumed, or the reader
                    // falls out of step with the object.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Neither field is required, so {} yields Reading(url = null, durationMs = null).
        val _result = NewsStory.Module.Story.Reading(
            url = _url,
            durationMs = durationMs
        )
        return _result
    }
}
