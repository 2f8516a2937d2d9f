// Stands in for comScore's content metadata (see AssetMetadata).
package com.comscore.streaming;

import java.util.Map;

public class ContentMetadata extends AssetMetadata {
    private ContentMetadata(Map<String, Object> values) {
        super(values);
    }

    public static class Builder extends AssetMetadata.Builder<Builder> {
        public Builder publisherName(String name) { return put("publisherName", name); }
        public Builder programTitle(String title) { return put("programTitle", title); }
        public Builder clipUrl(String url) { return put("clipUrl", url); }
        public Builder dictionaryClassificationC3(String c3) { return put("c3", c3); }
        public Builder dictionaryClassificationC4(String c4) { return put("c4", c4); }
        public Builder dictionaryClassificationC6(String c6) { return put("c6", c6); }

        public ContentMetadata build() {
            return new ContentMetadata(mValues);
        }
    }
}
