// Stands in for comScore's publisher configuration (see Analytics): keeps the publisher id.
package com.comscore;

public class PublisherConfiguration {
    private final String mPublisherId;

    private PublisherConfiguration(String publisherId) {
        mPublisherId = publisherId;
    }

    public String getPublisherId() {
        return mPublisherId;
    }

    public static class Builder {
        private String mPublisherId;

        public Builder publisherId(String publisherId) {
            mPublisherId = publisherId;
            return this;
        }

        public PublisherConfiguration build() {
            return new PublisherConfiguration(mPublisherId);
        }
    }
}
