/*
 * Converts RadioLiveSchedule.Playback to and from an object with the string keys "wifi" and
 * "threeG". fromJson notes each key it meets by clearing a bit in mask0. When both keys appear it
 * calls the constructor directly. Otherwise it calls a reflective constructor, cached in
 * defaultConstructor, whose mask tells it which parameters to fill with their declared defaults.
 */
package com.torlelor.android.plus.shared.data.models.radio

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import kotlin.jvm.internal.DefaultConstructorMarker
import se.ansman.kotshi.NamedJsonAdapter

class KotshiRadioLiveSchedule_PlaybackJsonAdapter() :
  NamedJsonAdapter<RadioLiveSchedule.Playback>("KotshiJsonAdapter(RadioLiveSchedule.Playback)") {
  private val options: JsonReader.Options = JsonReader.Options.of("wifi", "threeG")
  /**
   * The constructor is looked up once and reused. Racing first calls may each look it up, but
   * either result works.
   */
  @Volatile
  private var defaultConstructor: java.lang.reflect.Constructor<RadioLiveSchedule.Playback>? = null

  override fun toJson(writer: JsonWriter, value: RadioLiveSchedule.Playback?) {
    if (value == null) {
      writer.nullValue(); return
    }

    writer.beginObject()
    writer.name("wifi").value(value.wifi)
    writer.name("threeG").value(value.threeG)
    writer.endObject()

  }

  override fun fromJson(reader: JsonReader): RadioLiveSchedule.Playback? {
    if (reader.peek() == JsonReader.Token.NULL) return reader.nextNull<RadioLiveSchedule.Playback>()

    // Bit 0 stands for wifi and bit 1 for threeG. A bit still set means "use the default".
    var mask0 = -1
    var arg0: String? = null
    var arg1: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            arg0 = reader.nextString()
          }
          // The bit is cleared even for a JSON null, so an explicit null reaches the constructor
          // instead of the default.
          mask0 = mask0 and 0x00000001.inv()
        }

        1 -> {
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            arg1 = reader.nextString()
          }
          mask0 = mask0 and 0x00000002.inv()
        }

        -1 -> {
                                                                reader.skipName()
                                                                reader.skipValue()
                                                           }
      }
    }
    reader.endObject()
    // 0xfffffffc is -1 with bits 0 and 1 cleared. For example, {"wifi":"a"} leaves mask0 at
    // 0xfffffffe, so this test fails and threeG takes its default.
    if (mask0 == 0xfffffffc.toInt()) {
      return RadioLiveSchedule.Playback(arg0, arg1)}
    // Properties left out of the JSON fall back to their defaults via the synthetic constructor.
    val localConstructor: java.lang.reflect.Constructor<RadioLiveSchedule.Playback> = this.defaultConstructor
        ?: RadioLiveSchedule.Playback::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, Integer.TYPE, DefaultConstructorMarker::class.java).also { this.defaultConstructor = it }
    // Arguments follow the looked-up signature: the two strings, the mask as a primitive int, and
    // null for the marker.
    return localConstructor.newInstance(arg0, arg1, mask0, null)
  }
}
