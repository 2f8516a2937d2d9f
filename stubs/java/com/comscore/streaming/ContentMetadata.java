// Stands in for comScore's content metadata (see com.comscore.Analytics): keeps each value it is given by name.
package com.comscore.streaming;

import java.util.HashMap;
import java.util.Map;

public class ContentMetadata {
    public final Map<String, Object> values;

    private ContentMetadata(Map<String, Object> values) {
        this.values = values;
    }

    public static class Builder {
        private final Map<String, Object> mValues = new HashMap<>();

        private Builder put(String name, Object value) {
            mValues.put(name, value);
            return this;
        }

        public Builder mediaType(int type) { return put("mediaType", type); }
        public Builder uniqueId(String id) { return put("uniqueId", id); }
        public Builder length(long length) { return put("length", length); }
        public Builder publisherName(String name) { return put("publisherName", name); }
        public Builder programTitle(String title) { return put("programTitle", title); }
        public Builder classifyAsAudioStream(boolean audio) { return put("audio", audio); }
        public Builder clipUrl(String url) { return put("clipUrl", url); }
        public Builder dictionaryClassificationC3(String c3) { return put("c3", c3); }
        public Builder dictionaryClassificationC4(String c4) { return put("c4", c4); }
        public Builder dictionaryClassificationC6(String c6) { return put("c6", c6); }
        public Builder customLabels(Map<String, String> labels) { return put("customLabels", labels); }

        public ContentMetadata build() {
            return new ContentMetadata(mValues);
        }
    }
}
