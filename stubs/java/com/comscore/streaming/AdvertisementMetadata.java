// Stands in for comScore's advertisement metadata (see com.comscore.Analytics): keeps each value it is given by
// name.
package com.comscore.streaming;

import java.util.HashMap;
import java.util.Map;

public class AdvertisementMetadata {
    public final Map<String, Object> values;

    private AdvertisementMetadata(Map<String, Object> values) {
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
        public Builder classifyAsAudioStream(boolean audio) { return put("audio", audio); }
        public Builder customLabels(Map<String, String> labels) { return put("customLabels", labels); }

        public AdvertisementMetadata build() {
            return new AdvertisementMetadata(mValues);
        }
    }
}
