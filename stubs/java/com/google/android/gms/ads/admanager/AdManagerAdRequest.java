// Stand-in for Google Mobile Ads' com.google.android.gms.ads.admanager.AdManagerAdRequest (the
// public API is not served by the registry): keeps everything the app puts in the request.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdManagerAdRequest {

    private final Bundle mCustomTargeting;
    private final Set<String> mKeywords;
    private final String mContentUrl;
    private final String mPublisherProvidedId;
    private final Map<Class<?>, Bundle> mNetworkExtras;

    private AdManagerAdRequest(Builder builder) {
        mCustomTargeting = builder.mCustomTargeting;
        mKeywords = builder.mKeywords;
        mContentUrl = builder.mContentUrl;
        mPublisherProvidedId = builder.mPublisherProvidedId;
        mNetworkExtras = builder.mNetworkExtras;
    }

    public Bundle getCustomTargeting() {
        return mCustomTargeting;
    }

    public Set<String> getKeywords() {
        return mKeywords;
    }

    public String getContentUrl() {
        return mContentUrl;
    }

    public String getPublisherProvidedId() {
        return mPublisherProvidedId;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return mNetworkExtras.get(adapterClass);
    }

    public static class Builder {
        private final Bundle mCustomTargeting = new Bundle();
        private final Set<String> mKeywords = new HashSet<>();
        private final Map<Class<?>, Bundle> mNetworkExtras = new HashMap<>();
        private String mContentUrl;
        private String mPublisherProvidedId;

        public Builder addCustomTargeting(String key, String value) {
            mCustomTargeting.putString(key, value);
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            mCustomTargeting.putStringArrayList(key, new ArrayList<>(values));
            return this;
        }

        public Builder addKeyword(String keyword) {
            mKeywords.add(keyword);
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public Builder setPublisherProvidedId(String publisherProvidedId) {
            mPublisherProvidedId = publisherProvidedId;
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            mNetworkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
