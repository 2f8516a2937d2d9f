/*
 * Reads and writes a RadioLiveSchedule as an object with two keys. "shows" is a list of nullable
 * RadioLiveSchedule.Show and "playback" is a Playback, and both are decoded by adapters taken from
 * the Moshi instance at construction. fromJson collects whichever keys appear and calls the
 * constructor directly, so a missing key gives null rather than a default.
 */
package com.torlelor.android.plus.shared.data.models.radio

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import se.ansman.kotshi.NamedJsonAdapter

class KotshiRadioLiveScheduleJsonAdapter(moshi: Moshi) :
  NamedJsonAdapter<RadioLiveSchedule>("KotshiJsonAdapter(RadioLiveSchedule)") {
  /**
   * The Kotlin element type lets entries be null, which fits a Show adapter that returns null for
   * a JSON null.
   */
  private val showsAdapter =
    moshi.adapter<List<RadioLiveSchedule.Show?>>(
        Types.newParameterizedType(List::class.java, RadioLiveSchedule.Show::class.java), emptySet(),
        "shows")
  private val playbackAdapter =
    moshi.adapter<RadioLiveSchedule.Playback>(RadioLiveSchedule.Playback::class.java, emptySet(),
        "playback")
  private val options: JsonReader.Options = JsonReader.Options.of("shows", "playback")

  override fun toJson(writer: JsonWriter, value: RadioLiveSchedule?) {
    if (value == null) {
      writer.nullValue(); return
    }

    // Both keys are always written, in the same order as the options table.
    writer.beginObject()
    writer.name("shows")
    showsAdapter.toJson(writer, value.shows)
    writer.name("playback")
    playbackAdapter.toJson(writer, value.playback)
    writer.endObject()

  }

  override fun fromJson(reader: JsonReader): RadioLiveSchedule? {
    if (reader.peek() == JsonReader.Token.NULL) return reader.nextNull<RadioLiveSchedule>()

    var arg0: List<RadioLiveSchedule.Show?>? = null
    var arg1: RadioLiveSchedule.Playback? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // The list adapter also receives a JSON null here, so its null handling decides what
          // arg0 holds.
          arg0 = showsAdapter.fromJson(reader)
        }

        1 -> {
          arg1 = playbackAdapter.fromJson(reader)
        }

        -1 -> {
                                                                // Unknown keys are skipped, name first and then
                                                                // value, because selectName does not consume a name
                                                                // it fails to match.
                                                                reader.skipName()
                                                                reader.skipValue()
                                                           }
      }
    }
    reader.endObject()

    // An argument is null when its key was absent.
    return RadioLiveSchedule(arg0, arg1)
  }
}
