/*
 * Converts a DfpTarget, which is a JSON object with one string key, "ni". Its only field is read
 * and written directly on the reader and writer, so no Moshi instance is needed.
 */
package com.torlelor.android.plus.shared.data.models.podcast

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import se.ansman.kotshi.NamedJsonAdapter

class KotshiPodcastEpisodes_Card_AdParams_DfpTargetJsonAdapter() : NamedJsonAdapter<PodcastEpisodes.Card.AdParams.DfpTarget>("KotshiJsonAdapter(PodcastEpisodes.Card.AdParams.DfpTarget)") {

    private val options: JsonReader.Options = JsonReader.Options.of("ni")

    override fun toJson(writer: JsonWriter, value: PodcastEpisodes.Card.AdParams.DfpTarget?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        // Writing a null string emits a null. Moshi's writer then drops the whole pair unless
        // serializeNulls is on.
        writer.name("ni")
        writer.value(value.ni)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): PodcastEpisodes.Card.AdParams.DfpTarget? {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull<PodcastEpisodes.Card.AdParams.DfpTarget>()
        }
        var ni: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // Null is consumed, so ni stays null. nextString also accepts a number and keeps
                // its text, but an object, array or boolean makes it throw JsonDataException.
                0 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        ni = reader.nextString()
                    }
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return PodcastEpisodes.Card.AdParams.DfpTarget(ni = ni)
    }
}
