/*
 * Bridges playback events from JavaScript to a comScore StreamingAnalytics instance handed in by
 * the constructor. JavaScript reads the event names exported by getConstants and passes one to
 * notify, together with a position and a metadata map. For PLAY and AD_PLAY, notify first builds
 * content or ad metadata from selected label keys and attaches it. It then forwards the matching
 * position and state calls to the single analytics object. Small static helpers turn label strings
 * into media-type codes, lengths and audio flags.
 */
package com.torlelor.android.plus.analytics;

import com.comscore.streaming.AdvertisementMetadata;
import com.comscore.streaming.ContentMetadata;
import com.comscore.streaming.StreamingAnalytics;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.Map;

public class RNStreamSense extends ReactContextBaseJavaModule {

  /**
   * Set once in the constructor; every notify call drives this same instance.
   */
  private StreamingAnalytics mStreamingAnalytics;

  /**
   * Each event constant's value equals its name, so a string JavaScript reads from getConstants
   * and passes back matches the cases in notify's switch.
   */
  static final String NEW_PLAYBACK_SESSION = "NEW_PLAYBACK_SESSION";
  static final String PLAY = "PLAY";
  static final String BUFFER_START = "BUFFER_START";
  static final String BUFFER_STOP = "BUFFER_STOP";
  static final String PAUSE = "PAUSE";
  static final String END = "END";
  static final String AD_PLAY = "AD_PLAY";
  static final String AD_PAUSE = "AD_PAUSE";
  static final String AD_END = "AD_END";
  static final String SEEK_START = "SEEK_START";
  static final String SET_POSITION = "SET_POSITION";
  static final String RESUME = "RESUME";

  @Override
  public String getName() {
    // JavaScript finds the module under this name, not under the class name.
    return "StreamSense";
  }

  public RNStreamSense(ReactApplicationContext reactContext, final StreamingAnalytics streamingAnalytics) {
    super(reactContext);
    mStreamingAnalytics = streamingAnalytics;
  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();

    constants.put("NEW_PLAYBACK_SESSION", NEW_PLAYBACK_SESSION);
    constants.put("PLAY", PLAY);
    constants.put("BUFFER_START", BUFFER_START);
    constants.put("BUFFER_STOP", BUFFER_STOP);
    constants.put("PAUSE", PAUSE);
    constants.put("END", END);
    constants.put("AD_PLAY", AD_PLAY);
    constants.put("AD_PAUSE", AD_PAUSE);
    constants.put("AD_END", AD_END);
    constants.put("SEEK_START", SEEK_START);
    constants.put("SET_POSITION", SET_POSITION);
    constants.put("RESUME", RESUME);

    return constants;
  }

  @ReactMethod
  public void notify(String type, Integer position, ReadableMap metadata) {

    // type must not be null, because equals is called on it. Metadata is attached before the
    // switch, so the analytics object already holds it when notifyPlay runs.
    if (type.equals(PLAY)) {
      // set content metadata
      setContentMetadata(metadata);
    } else if (type.equals(AD_PLAY)) {
      // set ad metadata
      setAdvertisementMetadata(metadata);
    }

    // Types not listed here make no call. PLAY, AD_PLAY, BUFFER_START, BUFFER_STOP and
    // SET_POSITION pass position to startFromPosition, which unboxes the Integer, so a null
    // position throws for those types. The other types ignore position.
    switch (type) {
    case NEW_PLAYBACK_SESSION:
      mStreamingAnalytics.createPlaybackSession();
      break;
    case PLAY:
    case AD_PLAY:
      mStreamingAnalytics.startFromPosition(position);
      mStreamingAnalytics.notifyPlay();
      break;
    case BUFFER_START:
      mStreamingAnalytics.startFromPosition(position);
      mStreamingAnalytics.notifyBufferStart();
      break;
    case BUFFER_STOP:
      mStreamingAnalytics.startFromPosition(position);
      mStreamingAnalytics.notifyBufferStop();
      break;
    case PAUSE:
    case AD_PAUSE:
      mStreamingAnalytics.notifyPause();
      break;
    case END:
    case AD_END:
      mStreamingAnalytics.notifyEnd();
      break;
    case SEEK_START:
      mStreamingAnalytics.notifySeekStart();
      break;
    case SET_POSITION:
        mStreamingAnalytics.startFromPosition(position);
      break;
    // RESUME differs from PLAY only in that it keeps the current position and the current
    // metadata.
    case RESUME:
      mStreamingAnalytics.notifyPlay();
      break;
    }
  }

  private void setAdvertisementMetadata(ReadableMap metadata) {
    final HashMap<String, String> metadataMap = RNComScore.getLabelsMap(metadata);

    // The ad media type is the fixed 211. ns_st_ci, ns_st_cl and ns_st_ty feed the id, the length
    // and the audio flag, and the full label map is also attached as custom labels.
    final AdvertisementMetadata advertisementMetadata = new AdvertisementMetadata.Builder()
        .mediaType(211)
        .uniqueId(metadataMap.get("ns_st_ci"))
        .length(getLength(metadataMap.get("ns_st_cl")))
        .classifyAsAudioStream(isAdAudio(metadataMap.get("ns_st_ty")))
        .customLabels(metadataMap)
        .build();

    mStreamingAnalytics.setMetadata(advertisementMetadata);
  }

  private void setContentMetadata(ReadableMap metadata) {
    final HashMap<String, String> metadataMap = RNComScore.getLabelsMap(metadata);

    // A key missing from the map is passed to the builder as null. For ns_st_ty, "live-radio"
    // yields type 113 and audio true, while "live-tv" yields 113 and audio false.
    final ContentMetadata contentMetadata = new ContentMetadata.Builder()
        .mediaType(getContentType(metadataMap.get("ns_st_ty")))
        .uniqueId(metadataMap.get("ns_st_ci"))
        .length(getLength(metadataMap.get("ns_st_cl")))
        .publisherName(metadataMap.get("ns_st_pu"))
        .programTitle(metadataMap.get("ns_st_ep"))
        .classifyAsAudioStream(isContentAudio(metadataMap.get("ns_st_ty")))
        .clipUrl(metadataMap.get("ns_st_cu"))
        .dictionaryClassificationC3(metadataMap.get("c3"))
        .dictionaryClassificationC4(metadataMap.get("c4"))
        .dictionaryClassificationC6(metadataMap.get("c6"))
        .customLabels(metadataMap)
        .build();

    mStreamingAnalytics.setMetadata(contentMetadata);
  }

  /**
   * "vod" and "aod" map to 111, and "live-radio" and "live-tv" map to 113. Null and every other
   * value, including case variants such as "VOD", map to 100.
   */
  private static int getContentType(String type) {
    if (type == null) {
      return 100;
    }
    switch (type) {
    case "vod":
    case "aod":
      return 111;
    case "live-radio":
    case "live-tv":
      return 113;
    default:
      return 100;
    }
  }

  private static long getLength(String length) {
    // Parsing as a double and casting truncates toward zero, so "12.9" gives 12. Null gives 0, but
    // a non-numeric string throws NumberFormatException out of notify.
    return length == null ? 0 : (long) Double.parseDouble(length);
  }

  private static boolean isContentAudio(String type) {
    // Matching is case-sensitive, and only these two labels count as audio.
    return type != null && (type.equals("live-radio") || type.equals("aod"));
  }

  private static boolean isAdAudio(String type) {
    return type != null && type.equals("aa00");
  }
}
