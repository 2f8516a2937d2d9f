/*
 * Reads and writes a podcast episode card as a flat JSON object with eight keys; the key "title"
 * maps to the cardTitle property. Scalar fields are read inline with null checks, while image,
 * playback and adParams go through adapters taken from Moshi at construction. During fromJson,
 * mask0 records which of duration, published and updatedAt appeared. That mask chooses between the
 * plain constructor and Kotlin's synthetic defaults constructor, which is found by reflection and
 * cached in defaultConstructor.
 */
package com.torlelor.android.plus.shared.data.models.podcast

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor
import kotlin.jvm.internal.DefaultConstructorMarker
import se.ansman.kotshi.NamedJsonAdapter

class KotshiPodcastEpisodes_CardJsonAdapter(moshi: Moshi) : NamedJsonAdapter<PodcastEpisodes.Card>("KotshiJsonAdapter(PodcastEpisodes.Card)") {

    @Volatile
    private var defaultConstructor: Constructor<PodcastEpisodes.Card>? = null

    /**
     * Because the type is Any, Moshi's generic adapter reads the value as maps, lists, strings,
     * doubles or booleans, not as a specific model.
     */
    private val imageAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, kotlin.collections.emptySet(), "image")

    private val playbackAdapter: JsonAdapter<PodcastEpisodes.Card.Playback?> = moshi.adapter(PodcastEpisodes.Card.Playback::class.java, kotlin.collections.emptySet(), "playback")

    private val adParamsAdapter: JsonAdapter<PodcastEpisodes.Card.AdParams?> = moshi.adapter(PodcastEpisodes.Card.AdParams::class.java, kotlin.collections.emptySet(), "adParams")

    /**
     * The order here must match the when branches in fromJson. selectName returns the position of
     * the matched key, or -1 if nothing matches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("duration", "image", "playback", "published", "updatedAt", "title", "adParams", "mediaProgram")

    override fun toJson(writer: JsonWriter, value: PodcastEpisodes.Card?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("duration")
        writer.value(value.duration)
        writer.name("image")
        this.imageAdapter.toJson(writer, value.image)
        writer.name("playback")
        this.playbackAdapter.toJson(writer, value.playback)
        writer.name("published")
        writer.value(value.published)
        writer.name("updatedAt")
        writer.value(value.updatedAt)
        writer.name("title")
        writer.value(value.cardTitle)
        writer.name("adParams")
        this.adParamsAdapter.toJson(writer, value.adParams)
        writer.name("mediaProgram")
        writer.value(value.mediaProgram)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): PodcastEpisodes.Card? {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull<PodcastEpisodes.Card>()
        }
        var duration: Int? = null
        var image: Any? = null
        var playback: PodcastEpisodes.Card.Playback? = null
        var published: Long? = null
        var updatedAt: Long? = null
        var cardTitle: String? = null
        var adParams: PodcastEpisodes.Card.AdParams? = null
        var mediaProgram: String? = null
        // A cleared bit marks a parameter whose key was present in the JSON
        var mask0 = 0xFFFFFFFF.toInt()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    // An explicit null is consumed but still clears the bit below. The constructor
                    // then gets null instead of falling back to the default.
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        duration = reader.nextInt()
                    }
                    // Bit 0 stands for duration, the first constructor parameter. Bits 3 and 4
                    // below stand for published and updatedAt, again by parameter position.
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> image = this.imageAdapter.fromJson(reader)
                2 -> playback = this.playbackAdapter.fromJson(reader)
                3 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        published = reader.nextLong()
                    }
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        updatedAt = reader.nextLong()
                    }
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        cardTitle = reader.nextString()
                    }
                }
                6 -> adParams = this.adParamsAdapter.fromJson(reader)
                7 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                    } else {
                        mediaProgram = reader.nextString()
                    }
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // When duration, published and updatedAt were all present no defaults are needed
        return if (mask0 == 0xFFFFFFE6.toInt()) {
            PodcastEpisodes.Card(duration = duration, image = image, playback = playback, published = published, updatedAt = updatedAt, cardTitle = cardTitle, adParams = adParams, mediaProgram = mediaProgram)
        } else {
            // The lookup matches the synthetic constructor that Kotlin emits for default
            // arguments: the eight properties, then an Int bitmask, then a
            // DefaultConstructorMarker.
            val localConstructor = this.defaultConstructor ?: PodcastEpisodes.Card::class.java.getDeclaredConstructor(
                Int::class.javaObjectType, Any::class.java, PodcastEpisodes.Card.Playback::class.java,
                Long::class.javaObjectType, Long::class.javaObjectType, String::class.java, PodcastEpisodes.Card.AdParams::class.java, String::class.java,
                Int::class.javaPrimitiveType, DefaultConstructorMarker::class.java
            ).also { this.defaultConstructor = it }
            // For every parameter whose bit is still set, Kotlin uses the declared default. The
            // trailing null fills the marker slot.
            localConstructor.newInstance(duration, image, playback, published, updatedAt, cardTitle, adParams, mediaProgram, mask0, null)
        }
    }
}
