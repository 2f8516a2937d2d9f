// Stands in for comScore's advertisement metadata (see AssetMetadata).
package com.comscore.streaming;

import java.util.Map;

public class AdvertisementMetadata extends AssetMetadata {
    private AdvertisementMetadata(Map<String, Object> values) {
        super(values);
    }

    public static class Builder extends AssetMetadata.Builder<Builder> {
        public AdvertisementMetadata build() {
            return new AdvertisementMetadata(mValues);
        }
    }
}
