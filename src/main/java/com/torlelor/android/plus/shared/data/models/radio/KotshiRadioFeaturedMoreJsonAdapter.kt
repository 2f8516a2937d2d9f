/*
 * Reads and writes a RadioFeaturedMore as a JSON object with a single key, "shows", whose list is
 * handed to a Moshi adapter for RadioFeaturedMore.Show. fromJson records in a bit mask whether
 * "shows" was seen. If it was, the public constructor is called directly. Otherwise a cached
 * reflective constructor receives the mask, so the property takes its default.
 */
package com.torlelor.android.plus.shared.data.models.radio

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import kotlin.jvm.internal.DefaultConstructorMarker
import se.ansman.kotshi.NamedJsonAdapter

class KotshiRadioFeaturedMoreJsonAdapter(moshi: Moshi) :
  NamedJsonAdapter<RadioFeaturedMore>("KotshiJsonAdapter(RadioFeaturedMore)") {
  private val showsAdapter =
    moshi.adapter<List<RadioFeaturedMore.Show>>(
        Types.newParameterizedType(List::class.java, RadioFeaturedMore.Show::class.java),
        emptySet(), "shows")
  private val options: JsonReader.Options = JsonReader.Options.of("shows")
  /**
   * The constructor is looked up on first need and then reused. Concurrent first calls may each
   * look it up, and whichever stores last is kept, since they find the same constructor.
   */
  @Volatile
  private var defaultConstructor: java.lang.reflect.Constructor<RadioFeaturedMore>? = null

  override fun toJson(writer: JsonWriter, value: RadioFeaturedMore?) {
    if (value == null) {
      writer.nullValue(); return
    }

    writer.beginObject()
    writer.name("shows")
    showsAdapter.toJson(writer, value.shows)
    writer.endObject()

  }

  override fun fromJson(reader: JsonReader): RadioFeaturedMore? {
    if (reader.peek() == JsonReader.Token.NULL) return reader.nextNull<RadioFeaturedMore>()

    // Every bit starts set. Clearing bit 0 marks the first constructor parameter as supplied.
    var mask0 = -1
    var arg0: List<RadioFeaturedMore.Show>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          arg0 = showsAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000001.inv()
        }

        -1 -> {
                                                                // selectName leaves an unmatched name unread, so the
                                                                // name must be skipped before its value.
                                                                reader.skipName()
                                                                reader.skipValue()
                                                           }
      }
    }
    reader.endObject()
    // 0xfffffffe is -1 with bit 0 cleared, meaning "shows" appeared. A null value still counts as
    // appearing, so arg0 is passed as it is.
    if (mask0 == 0xfffffffe.toInt()) {
      return RadioFeaturedMore(arg0)}
    // Properties left out of the JSON fall back to their defaults via the synthetic constructor.
    val localConstructor: java.lang.reflect.Constructor<RadioFeaturedMore> = this.defaultConstructor
        ?: RadioFeaturedMore::class.java.getDeclaredConstructor(java.util.List::class.java,
            Integer.TYPE, DefaultConstructorMarker::class.java).also { this.defaultConstructor = it }
    // With "shows" absent, mask0 is still -1, so the default for shows is used. The trailing null
    // fills the marker parameter.
    return localConstructor.newInstance(arg0, mask0, null)
  }
}
