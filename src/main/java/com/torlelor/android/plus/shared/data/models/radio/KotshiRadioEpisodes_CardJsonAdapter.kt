/*
 * Reads and writes one Card as a JSON object with nine keys. The position of each key in options
 * is the index that fromJson's when branches on, so the two must stay in step. Scalar fields are
 * read inline. image, playback and adParams go to nested Moshi adapters, and image uses the Any
 * adapter, so its JSON keeps whatever shape Moshi builds for arbitrary values. fromJson records
 * which defaulted properties appeared in a bit mask, then calls either the normal constructor or a
 * cached reflective default-arguments constructor.
 */
package com.torlelor.android.plus.shared.data.models.radio

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor
import kotlin.jvm.internal.DefaultConstructorMarker
import se.ansman.kotshi.NamedJsonAdapter

internal class KotshiRadioEpisodes_CardJsonAdapter(moshi: Moshi) :
    NamedJsonAdapter<RadioEpisodes.Card>("KotshiJsonAdapter(RadioEpisodes.Card)") {
  @Volatile
  private var defaultConstructor: Constructor<RadioEpisodes.Card>? = null

  private val imageAdapter: JsonAdapter<Any> = moshi.adapter<Any>(Any::class.java, emptySet(),
      "image")

  private val playbackAdapter: JsonAdapter<RadioEpisodes.Card.Playback> =
      moshi.adapter<RadioEpisodes.Card.Playback>(RadioEpisodes.Card.Playback::class.java,
      emptySet(), "playback")

  private val adParamsAdapter: JsonAdapter<RadioEpisodes.Card.AdParams> =
      moshi.adapter<RadioEpisodes.Card.AdParams>(RadioEpisodes.Card.AdParams::class.java,
      emptySet(), "adParams")

  /**
   * This order fixes the indexes selectName returns, from 0 for "id" to 8 for "mediaProgram". The
   * key "title" fills cardTitle.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id",
      "duration",
      "image",
      "playback",
      "published",
      "updatedAt",
      "title",
      "adParams",
      "mediaProgram")

  override fun toJson(writer: JsonWriter, value: RadioEpisodes.Card?) {
    if (value == null) {
      writer.nullValue()
      return
    }

    writer.beginObject()
    writer.name("id")
    writer.value(value.id)
    writer.name("duration")
    writer.value(value.duration)
    writer.name("image")
    imageAdapter.toJson(writer, value.image)
    writer.name("playback")
    playbackAdapter.toJson(writer, value.playback)
    writer.name("published")
    writer.value(value.published)
    writer.name("updatedAt")
    writer.value(value.updatedAt)
    writer.name("title")
    writer.value(value.cardTitle)
    writer.name("adParams")
    adParamsAdapter.toJson(writer, value.adParams)
    writer.name("mediaProgram")
    writer.value(value.mediaProgram)
    writer.endObject()
  }

  override fun fromJson(reader: JsonReader): RadioEpisodes.Card? {
    if (reader.peek() == JsonReader.Token.NULL) {
      return reader.nextNull()
    }

    // Bits of the properties with default values that were not present in the JSON.
    var mask0 = -1
    var id: String? = null
    var duration: Int? = null
    var image: Any? = null
    var playback: RadioEpisodes.Card.Playback? = null
    var published: Long? = null
    var updatedAt: Long? = null
    var cardTitle: String? = null
    var adParams: RadioEpisodes.Card.AdParams? = null
    var mediaProgram: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null is consumed without being read, so the variable keeps its prior value: null,
        // or an earlier non-null value if the key repeats.
        0 -> id = if (reader.peek() == JsonReader.Token.NULL) {
          reader.skipValue()
          id
        } else {
          reader.nextString()
        }
        1 -> {
          duration = if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
            duration
          } else {
            reader.nextInt()
          }
          // The bit is cleared even when the value was null, so an explicit null reaches the
          // constructor as null instead of falling back to the default.
          mask0 = mask0 and 0x2.inv()
        }
        2 -> image = imageAdapter.fromJson(reader)
        3 -> playback = playbackAdapter.fromJson(reader)
        4 -> {
          published = if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
            published
          } else {
            reader.nextLong()
          }
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          updatedAt = if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
            updatedAt
          } else {
            reader.nextLong()
          }
          mask0 = mask0 and 0x20.inv()
        }
        6 -> cardTitle = if (reader.peek() == JsonReader.Token.NULL) {
          reader.skipValue()
          cardTitle
        } else {
          reader.nextString()
        }
        7 -> adParams = adParamsAdapter.fromJson(reader)
        8 -> mediaProgram = if (reader.peek() == JsonReader.Token.NULL) {
          reader.skipValue()
          mediaProgram
        } else {
          reader.nextString()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All properties with default values were present.
    if (mask0 == -51) {
      // mask0 starts at -1 with every bit set. Clearing 0x2, 0x10 and 0x20 leaves -1 - 50 = -51,
      // so this direct call happens only when duration, published and updatedAt all appeared.
      return RadioEpisodes.Card(
        id = id,
        duration = duration,
        image = image,
        playback = playback,
        published = published,
        updatedAt = updatedAt,
        cardTitle = cardTitle,
        adParams = adParams,
        mediaProgram = mediaProgram
      )
    }
    // Otherwise the constructor taking a trailing Int mask and DefaultConstructorMarker is used.
    // For example, with "published" missing the mask is -35, bit 0x10 stays set, and published
    // gets its declared default.
    val localConstructor = this.defaultConstructor
        ?: RadioEpisodes.Card::class.java.getDeclaredConstructor(String::class.java,
            Int::class.javaObjectType, Any::class.java, RadioEpisodes.Card.Playback::class.java,
            Long::class.javaObjectType, Long::class.javaObjectType, String::class.java,
            RadioEpisodes.Card.AdParams::class.java, String::class.java, Int::class.javaPrimitiveType,
            DefaultConstructorMarker::class.java).also { this.defaultConstructor = it }
    // The final null fills the DefaultConstructorMarker parameter.
    return localConstructor.newInstance(id, duration, image, playback, published, updatedAt,
        cardTitle, adParams, mediaProgram, mask0, null)
  }
}
