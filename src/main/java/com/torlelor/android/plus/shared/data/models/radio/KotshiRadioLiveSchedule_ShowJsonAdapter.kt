/*
 * Converts a RadioLiveSchedule.Show to and from a JSON object with eight keys, mapping "title" to
 * radioShowName and "description" to subtitleString. The niCodes string list and the guests list
 * are delegated to Moshi adapters. Only niCodes, showId, start and end are tracked in mask0, at
 * bits 1, 2, 4 and 5, which are the positions of those constructor parameters. When all four
 * appear, the constructor is called directly; otherwise a cached reflective constructor receives
 * the mask and fills the unseen ones with defaults.
 */
package com.torlelor.android.plus.shared.data.models.radio

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import kotlin.jvm.internal.DefaultConstructorMarker
import se.ansman.kotshi.NamedJsonAdapter

class KotshiRadioLiveSchedule_ShowJsonAdapter(moshi: Moshi) :
  NamedJsonAdapter<RadioLiveSchedule.Show>("KotshiJsonAdapter(RadioLiveSchedule.Show)") {
  private val niCodesAdapter =
    moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java,
        String::class.java), emptySet(), "niCodes")
  /**
   * Guest entries are typed nullable, so a decoded list may hold null elements.
   */
  private val guestsAdapter =
    moshi.adapter<List<RadioLiveSchedule.Show.Guest?>>(Types.newParameterizedType(List::class.java,
        RadioLiveSchedule.Show.Guest::class.java), emptySet(), "guests")
  /**
   * The order here fixes the case numbers in fromJson. Each tracked case clears the bit of its
   * constructor position, which matches its case number here.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("title", "niCodes", "showId",
      "description", "start", "end", "squareShowImage", "guests")
  /**
   * The constructor is looked up once and cached. Racing first calls may each store it, which is
   * harmless.
   */
  @Volatile
  private var defaultConstructor: java.lang.reflect.Constructor<RadioLiveSchedule.Show>? = null

  override fun toJson(writer: JsonWriter, value: RadioLiveSchedule.Show?) {
    if (value == null) {
      writer.nullValue(); return
    }

    writer.beginObject()
    writer.name("title").value(value.radioShowName)
    writer.name("niCodes")
    niCodesAdapter.toJson(writer, value.niCodes)
    writer.name("showId").value(value.showId)
    writer.name("description").value(value.subtitleString)
    // start and end are nullable Ints and go out through the writer's number overload.
    writer.name("start").value(value.start)
    writer.name("end").value(value.end)
    writer.name("squareShowImage").value(value.squareShowImage)
    writer.name("guests")
    guestsAdapter.toJson(writer, value.guests)
    writer.endObject()

  }

  override fun fromJson(reader: JsonReader): RadioLiveSchedule.Show? {
    if (reader.peek() == JsonReader.Token.NULL) return reader.nextNull<RadioLiveSchedule.Show>()

    // Bits 0, 3, 6 and 7 are never cleared, so the expected value below leaves them set.
    var mask0 = -1
    var arg0: String? = null
    var arg1: List<String>? = null
    var arg2: String? = null
    var arg3: String? = null
    var arg4: Int? = null
    var arg5: Int? = null
    var arg6: String? = null
    var arg7: List<RadioLiveSchedule.Show.Guest?>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            arg0 = reader.nextString()
          }
        }

        1 -> {
          arg1 = niCodesAdapter.fromJson(reader)
          // niCodes counts as supplied even when its value was null.
          mask0 = mask0 and 0x00000002.inv()
        }

        2 -> {
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            arg2 = reader.nextString()
          }
          mask0 = mask0 and 0x00000004.inv()
        }

        3 -> {
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            arg3 = reader.nextString()
          }
        }

        4 -> {
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            // nextInt throws JsonDataException when the value cannot be read as an Int, such as
            // 1.5 or a number beyond Int range.
            arg4 = reader.nextInt()
          }
          mask0 = mask0 and 0x00000010.inv()
        }

        5 -> {
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            arg5 = reader.nextInt()
          }
          mask0 = mask0 and 0x00000020.inv()
        }

        6 -> {
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            arg6 = reader.nextString()
          }
        }

        7 -> {
          // guests has no mask bit, so when it is missing the constructor simply receives null.
          arg7 = guestsAdapter.fromJson(reader)
        }

        -1 -> {
                                                                reader.skipName()
                                                                reader.skipValue()
                                                           }
      }
    }
    reader.endObject()
    // 0xffffffc9 is -1 with 0x02, 0x04, 0x10 and 0x20 cleared, 0x36 in all. For example,
    // {"niCodes":[],"start":10} gives 0xffffffed, which differs, so showId and end, whose bits
    // 0x04 and 0x20 remain set, take their defaults through the reflective path.
    if (mask0 == 0xffffffc9.toInt()) {
      return RadioLiveSchedule.Show(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7)}
    // Properties left out of the JSON fall back to their defaults via the synthetic constructor.
    val localConstructor: java.lang.reflect.Constructor<RadioLiveSchedule.Show> = this.defaultConstructor
        ?: RadioLiveSchedule.Show::class.java.getDeclaredConstructor(String::class.java,
            java.util.List::class.java, String::class.java, String::class.java,
            Integer::class.java, Integer::class.java, String::class.java,
            java.util.List::class.java, Integer.TYPE, DefaultConstructorMarker::class.java).also { this.defaultConstructor = it }
    // The nullable ints are passed boxed to match the Integer class parameters, while the mask
    // fills the primitive int slot and null fills the marker.
    return localConstructor.newInstance(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, mask0, null)
  }
}
