/*
 * Maps one pinned card between a JSON object and PodcastPinned.Card. toJson writes all ten keys in
 * a fixed order, and fromJson reads them in any order into nullable locals, then builds the card
 * from whatever arrived. Scalars are read straight from the reader with an explicit null check.
 * "image", "playback" and "adParams" go through adapters fetched from Moshi at construction, and
 * those adapters handle their own nulls. A key missing from the input leaves its property null.
 */
package com.torlelor.android.plus.shared.data.models.podcast

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import se.ansman.kotshi.NamedJsonAdapter

class KotshiPodcastPinned_CardJsonAdapter(moshi: Moshi) : NamedJsonAdapter<PodcastPinned.Card>("KotshiJsonAdapter(PodcastPinned.Card)") {
    /**
     * Because this is typed as Any, "image" is read as whatever generic value Moshi's object
     * adapter builds, such as a Map for a JSON object or a Double for a number.
     */
    private val imageAdapter = moshi.adapter<Any>(Any::class.java, emptySet<Annotation>(), "image")
    private val playbackAdapter = moshi.adapter<PodcastPinned.Card.Playback>(PodcastPinned.Card.Playback::class.java, emptySet<Annotation>(), "playback")
    private val adParamsAdapter = moshi.adapter<PodcastPinned.Card.AdParams>(PodcastPinned.Card.AdParams::class.java, emptySet<Annotation>(), "adParams")

    /**
     * Each position here is the index matched in fromJson's when, so inserting a name shifts every
     * later branch.
     */
    private val options = JsonReader.Options.of("id", "description", "duration", "image", "categoryDescription", "playback", "published", "updatedAt", "title", "adParams")

    @Suppress("DEPRECATION")
    override fun toJson(writer: JsonWriter, value: PodcastPinned.Card?) {
        if (value == null) {
            writer.nullValue()
        } else {
            writer.beginObject()
            writer.name("id").value(value.id)
            writer.name("description").value(value.description)
            // duration, published and updatedAt are written as JSON numbers. For a null property,
            // the writer's serializeNulls setting decides whether null is written or the pair is
            // dropped.
            writer.name("duration").value(value.duration)
            writer.name("image")
            imageAdapter.toJson(writer, value.image)
            writer.name("categoryDescription").value(value.categoryDescription)
            writer.name("playback")
            playbackAdapter.toJson(writer, value.playback)
            writer.name("published").value(value.published)
            writer.name("updatedAt").value(value.updatedAt)
            // The showTitle property is written under the JSON key "title" and read back from that
            // key below.
            writer.name("title").value(value.showTitle)
            writer.name("adParams")
            adParamsAdapter.toJson(writer, value.adParams)
            writer.endObject()
        }
    }

    override fun fromJson(reader: JsonReader): PodcastPinned.Card? {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull()
        }

        reader.beginObject()

        var idValue: String? = null
        var descriptionValue: String? = null
        var durationValue: Int? = null
        var imageValue: Any? = null
        var categoryDescriptionValue: String? = null
        var playbackValue: PodcastPinned.Card.Playback? = null
        var publishedValue: Long? = null
        var updatedAtValue: Long? = null
        var titleValue: String? = null
        var adParamsValue: PodcastPinned.Card.AdParams? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null is consumed without assigning, so {"id":"a","id":null} keeps id
                    // "a", while a lone null leaves it null.
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        // nextString also accepts a number token and returns its text, so 42
                        // becomes "42".
                        idValue = reader.nextString()
                    }
                }
                1 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        descriptionValue = reader.nextString()
                    }
                }
                2 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        // nextInt reads both 90 and "90" as 90, but throws for 90.5 or for a value
                        // beyond Int range, which fails the whole card.
                        durationValue = reader.nextInt()
                    }
                }
                // A null here reaches the object adapter, which returns null, so a later null
                // replaces an earlier image value.
                3 ->
                    imageValue = imageAdapter.fromJson(reader)
                4 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        categoryDescriptionValue = reader.nextString()
                    }
                }
                // The whole nested value, including a null, goes to the playback adapter, and its
                // result replaces any earlier value.
                5 ->
                    playbackValue = playbackAdapter.fromJson(reader)
                6 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        // nextLong reads both 12 and "12" as 12 and throws on a fractional value.
                        publishedValue = reader.nextLong()
                    }
                }
                7 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        updatedAtValue = reader.nextLong()
                    }
                }
                8 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        titleValue = reader.nextString()
                    }
                }
                9 ->
                    adParamsValue = adParamsAdapter.fromJson(reader)
                -1 -> { // Unknown name, skip it.
                    // After a -1 match the name is still pending, so it is skipped first;
                    // skipValue then discards the value whole, even a nested object.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        // endObject needs every pair to have been consumed by the loop, otherwise the reader
        // throws.
        reader.endObject()

        // Every property is passed even when null, so {} builds a card with all ten properties
        // null.
        return PodcastPinned.Card(
            id = idValue,
            description = descriptionValue,
            duration = durationValue,
            image = imageValue,
            categoryDescription = categoryDescriptionValue,
            playback = playbackValue,
            published = publishedValue,
            updatedAt = updatedAtValue,
            showTitle = titleValue,
            adParams = adParamsValue
        )
    }
}
