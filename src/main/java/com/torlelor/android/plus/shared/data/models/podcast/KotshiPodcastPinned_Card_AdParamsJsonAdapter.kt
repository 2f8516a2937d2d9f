/*
 * Converts an ad-parameters value to and from JSON with one known key, "dfpTarget", whose value is
 * handed to the Moshi adapter for DfpTarget in both directions. fromJson returns null for a JSON
 * null, skips any other key and leaves dfpTarget null when the key is absent.
 */
package com.torlelor.android.plus.shared.data.models.podcast

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import se.ansman.kotshi.NamedJsonAdapter

class KotshiPodcastPinned_Card_AdParamsJsonAdapter(moshi: Moshi) : NamedJsonAdapter<PodcastPinned.Card.AdParams>("KotshiJsonAdapter(PodcastPinned.Card.AdParams)") {
    /**
     * This is resolved once when the adapter is built, so the Moshi instance must already provide
     * an adapter for DfpTarget.
     */
    private val dfpTargetAdapter = moshi.adapter<PodcastPinned.Card.AdParams.DfpTarget>(PodcastPinned.Card.AdParams.DfpTarget::class.java, emptySet<Annotation>(), "dfpTarget")

    private val options = JsonReader.Options.of("dfpTarget")

    @Suppress("DEPRECATION")
    override fun toJson(writer: JsonWriter, value: PodcastPinned.Card.AdParams?) {
        if (value == null) {
            writer.nullValue()
        } else {
            writer.beginObject()
            writer.name("dfpTarget")
            dfpTargetAdapter.toJson(writer, value.dfpTarget)
            writer.endObject()
        }
    }

    override fun fromJson(reader: JsonReader): PodcastPinned.Card.AdParams? {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull()
        }

        reader.beginObject()

        var dfpTargetValue: PodcastPinned.Card.AdParams.DfpTarget? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 ->
                    dfpTargetValue = dfpTargetAdapter.fromJson(reader)
                -1 -> { // Unknown name, skip it.
                    // Skipping the unmatched name first leaves the reader on its value, ready for
                    // skipValue.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        // A repeated "dfpTarget" key means the last value read wins.
        return PodcastPinned.Card.AdParams(
            dfpTarget = dfpTargetValue
        )
    }
}
