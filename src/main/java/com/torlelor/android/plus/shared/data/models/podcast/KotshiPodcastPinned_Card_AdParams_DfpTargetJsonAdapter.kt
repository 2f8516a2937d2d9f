/*
 * Converts a DfpTarget to and from a JSON object with one string key, "ni". It needs no nested
 * adapters, so it takes no Moshi instance. Reading tolerates a null object, a null or missing "ni"
 * and extra keys, which are skipped.
 */
package com.torlelor.android.plus.shared.data.models.podcast

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import se.ansman.kotshi.NamedJsonAdapter

class KotshiPodcastPinned_Card_AdParams_DfpTargetJsonAdapter : NamedJsonAdapter<PodcastPinned.Card.AdParams.DfpTarget>("KotshiJsonAdapter(PodcastPinned.Card.AdParams.DfpTarget)") {
    private val options = JsonReader.Options.of("ni")

    @Suppress("DEPRECATION")
    override fun toJson(writer: JsonWriter, value: PodcastPinned.Card.AdParams.DfpTarget?) {
        if (value == null) {
            writer.nullValue()
        } else {
            writer.beginObject()
            // A null ni goes to the writer, which writes null or drops the key according to its
            // serializeNulls setting.
            writer.name("ni").value(value.ni)
            writer.endObject()
        }
    }

    override fun fromJson(reader: JsonReader): PodcastPinned.Card.AdParams.DfpTarget? {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull()
        }

        reader.beginObject()

        var niValue: String? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null is consumed without assigning, so niValue stays null unless an
                    // earlier "ni" in the same object set it.
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        niValue = reader.nextString()
                    }
                }
                -1 -> { // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        return PodcastPinned.Card.AdParams.DfpTarget(
            ni = niValue
        )
    }
}
