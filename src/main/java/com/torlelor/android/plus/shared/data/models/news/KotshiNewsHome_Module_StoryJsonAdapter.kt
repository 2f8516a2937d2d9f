/*
 * Converts a NewsHome.Module.Story to and from a flat JSON object with five scalar fields and one
 * nested list. Strings and the two whole-number timestamps are read and written directly, while
 * readings is delegated to a Moshi list adapter for Reading. On reading, each field starts null
 * and is set only by its own key. A JSON null or a missing key therefore both leave the property
 * null, and unknown keys are skipped. Keys may appear in any order.
 */
package com.torlelor.android.plus.shared.data.models.news

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Token.NULL
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import se.ansman.kotshi.NamedJsonAdapter

class KotshiNewsHome_Module_StoryJsonAdapter(moshi: Moshi) : NamedJsonAdapter<NewsHome.Module.Story>("KotshiJsonAdapter(NewsHome.Module.Story)") {

    /**
     * Resolved once per instance. Each readings entry is decoded as a Reading through the adapter
     * Moshi finds for that type.
     */
    private val readingsAdapter: JsonAdapter<List<NewsHome.Module.Story.Reading>> = moshi.adapter(Types.newParameterizedType(List::class.java, NewsHome.Module.Story.Reading::class.java), setOf(), "readings")

    /**
     * The position of each name is the index that selectName returns: internalID 0, title 1,
     * published 2, updatedAt 3, thumbnailImage 4, readings 5. The when branches below depend on
     * this order.
     */
    private val options = JsonReader.Options.of("internalID", "title", "published", "updatedAt", "thumbnailImage", "readings")

    override fun toJson(writer: JsonWriter, value: NewsHome.Module.Story?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("internalID").value(value.internalID)
        // The JSON key is title while the property is storyTitle. The read side maps title back
        // into storyTitle.
        writer.name("title").value(value.storyTitle)
        // The cast selects the value(Number?) overload. A nullable Long cannot be passed to the
        // primitive long overload, and the Number overload hands a null to the writer's null
        // handling.
        writer.name("published").value(value.published as Number?)
        writer.name("updatedAt").value(value.updatedAt as Number?)
        writer.name("thumbnailImage").value(value.thumbnailImage)
        writer.name("readings")
        readingsAdapter.toJson(writer, value.readings)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): NewsHome.Module.Story? {
        if (reader.peek() == NULL) {
            return reader.nextNull()
        }
        var internalID: String? = null
        var storyTitle: String? = null
        // The timestamps are kept as nullable Longs so a missing or null field stays null instead
        // of becoming 0.
        var published: Long? = null
        var updatedAt: Long? = null
        var thumbnailImage: String? = null
        var readings: List<NewsHome.Module.Story.Reading>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Each index matches the options order. -1 means an unrecognised key, whose name and
            // value are skipped together.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // Every scalar branch checks for a JSON null first and skips it, because
                    // nextString and nextLong throw on a null token.
                    if (reader.peek() == NULL) {
                        reader.skipValue()
                    } else {
                        internalID = reader.nextString()
                    }
                }
                1 -> {
                    if (reader.peek() == NULL) {
                        reader.skipValue()
                    } else {
                        storyTitle = reader.nextString()
                    }
                }
                2 -> {
                    if (reader.peek() == NULL) {
                        reader.skipValue()
                    } else {
                        // nextLong accepts 1700 or the string "1700", but throws for 1.5 or a
                        // number outside the long range, and the exception ends this whole parse.
                        published = reader.nextLong()
                    }
                }
                3 -> {
                    if (reader.peek() == NULL) {
                        reader.skipValue()
                    } else {
                        updatedAt = reader.nextLong()
                    }
                }
                4 -> {
                    if (reader.peek() == NULL) {
                        reader.skipValue()
                    } else {
                        thumbnailImage = reader.nextString()
                    }
                }
                5 -> {
                    // Handed to the list adapter, which consumes the entire array before the loop
                    // reads the next key.
                    readings = readingsAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        // Every argument may be null here. An empty object {} produces a Story with all six
        // properties null.
        return NewsHome.Module.Story(
            internalID = internalID,
            storyTitle = storyTitle,
            published = published,
            updatedAt = updatedAt,
            thumbnailImage = thumbnailImage,
            readings = readings
        )
    }
}
