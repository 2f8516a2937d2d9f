// Stands in for comScore's asset metadata (see com.comscore.Analytics): keeps each value it is given by name.
package com.comscore.streaming;

import java.util.HashMap;
import java.util.Map;

public class AssetMetadata {
    public final Map<String, Object> values;

    AssetMetadata(Map<String, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B>> {
        final Map<String, Object> mValues = new HashMap<>();

        B put(String name, Object value) {
            mValues.put(name, value);
            return (B) this;
        }

        public B mediaType(int type) { return put("mediaType", type); }
        public B uniqueId(String id) { return put("uniqueId", id); }
        public B length(long length) { return put("length", length); }
        public B classifyAsAudioStream(boolean audio) { return put("audio", audio); }
        public B customLabels(Map<String, String> labels) { return put("customLabels", labels); }
    }
}
