/*
 * Converts RadioLiveSchedule.Show.Guest to and from a JSON object with the keys company, name and
 * time. fromJson reads the keys in any order and tracks the ones it sees in a bit mask. When all
 * three are seen, it calls the constructor directly. Otherwise it uses a cached reflective
 * constructor so that the class supplies defaults for the absent keys.
 */
package com.torlelor.android.plus.shared.data.models.radio

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import java.lang.reflect.Constructor
import kotlin.jvm.internal.DefaultConstructorMarker
import se.ansman.kotshi.NamedJsonAdapter

class KotshiRadioLiveSchedule_Show_GuestJsonAdapter : NamedJsonAdapter<RadioLiveSchedule.Show.Guest>("KotshiJsonAdapter(RadioLiveSchedule.Show.Guest)") {
  /**
   * selectName returns the index into this list, so the when branches 0, 1 and 2 depend on this
   * order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("company", "name", "time")

  /**
   * Looked up on the first parse that lacks a key, then reused.
   */
  @Volatile
  private var defaultConstructor: Constructor<RadioLiveSchedule.Show.Guest>? = null

  override fun toJson(writer: JsonWriter, value: RadioLiveSchedule.Show.Guest?): Unit {
    if (value == null) {
      writer.nullValue()
      return
    }
    writer.beginObject()
    writer.name("company")
    writer.value(value.company)
    writer.name("name")
    writer.value(value.name)
    writer.name("time")
    writer.value(value.time)
    writer.endObject()
  }

  override fun fromJson(reader: JsonReader): RadioLiveSchedule.Show.Guest? { return if (reader.peek() == JsonReader.Token.NULL) {
      reader.nextNull()
  } else {
      reader.beginObject()
      var it_0: String? = null
      var it_1: String? = null
      var it_2: Int? = null
      // A cleared bit marks a field that was present in the JSON
      var mask0 = -1
      while (reader.hasNext()) {
        when (reader.selectName(options)) {
          0 -> {
              if (reader.peek() == JsonReader.Token.NULL) {
                  reader.skipValue()
              } else {
                  it_0 = reader.nextString()
              }
              // The bit is cleared even for an explicit JSON null, so that null is passed on
              // instead of a default.
              mask0 = mask0 and 1.inv()
          }
          1 -> {
              if (reader.peek() == JsonReader.Token.NULL) {
                  reader.skipValue()
              } else {
                  it_1 = reader.nextString()
              }
              mask0 = mask0 and 2.inv()
          }
          2 -> {
              if (reader.peek() == JsonReader.Token.NULL) {
                  reader.skipValue()
              } else {
                  it_2 = reader.nextInt()
              }
              mask0 = mask0 and 4.inv()
          }
          -1 -> {
              // selectName gives -1 for unknown keys; skipping both the name and the value keeps
              // the reader aligned.
              reader.skipName()
              reader.skipValue()
          }
        }
      }
      reader.endObject()
      // -1 with bits 0, 1 and 2 cleared is -8, so all three keys arrived. If only name arrived,
      // mask0 is -3 and the path below runs.
      if (mask0 == -8) {
        return RadioLiveSchedule.Show.Guest(
              company = it_0,
              name = it_1,
              time = it_2
          )
      }
      val localConstructor: Constructor<RadioLiveSchedule.Show.Guest> = this.defaultConstructor ?:
          RadioLiveSchedule.Show.Guest::class.java.getDeclaredConstructor(String::class.java, String::class.java, Int::class.javaObjectType, Int::class.javaPrimitiveType, DefaultConstructorMarker::class.java).also { this.defaultConstructor = it }
      // The mask tells the synthetic constructor which arguments to default; null fills the
      // DefaultConstructorMarker slot.
      localConstructor.newInstance(it_0,
          it_1,
          it_2,
          mask0, null)
  }
  }
}
