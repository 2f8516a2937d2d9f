/*
 * Maps a card's ad parameters to and from a JSON object whose only known key is "dfpTarget". The
 * nested object is handed to the adapter Moshi supplies for DfpTarget. Unknown keys are skipped on
 * read. A JSON null at the top level gives a null result, not an empty object.
 */
package com.torlelor.android.plus.shared.data.models.podcast

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import se.ansman.kotshi.NamedJsonAdapter

class KotshiPodcastEpisodes_Card_AdParamsJsonAdapter(moshi: Moshi) : NamedJsonAdapter<PodcastEpisodes.Card.AdParams>("KotshiJsonAdapter(PodcastEpisodes.Card.AdParams)") {

    private val dfpTargetAdapter: JsonAdapter<PodcastEpisodes.Card.AdParams.DfpTarget?> = moshi.adapter(PodcastEpisodes.Card.AdParams.DfpTarget::class.java, kotlin.collections.emptySet(), "dfpTarget")

    private val options: JsonReader.Options = JsonReader.Options.of("dfpTarget")

    override fun toJson(writer: JsonWriter, value: PodcastEpisodes.Card.AdParams?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("dfpTarget")
        this.dfpTargetAdapter.toJson(writer, value.dfpTarget)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): PodcastEpisodes.Card.AdParams? {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull<PodcastEpisodes.Card.AdParams>()
        }
        var dfpTarget: PodcastEpisodes.Card.AdParams.DfpTarget? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> dfpTarget = this.dfpTargetAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If the dfpTarget key is missing, the result is an AdParams that holds null.
        return PodcastEpisodes.Card.AdParams(dfpTarget = dfpTarget)
    }
}
