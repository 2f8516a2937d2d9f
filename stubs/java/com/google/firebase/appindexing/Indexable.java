// Stand-in for Firebase App Indexing's com.google.firebase.appindexing.Indexable (not served by any
// registry): a page with its name, url, image and description.
package com.google.firebase.appindexing;

public class Indexable {

    public final String name;
    public final String url;
    public final String image;
    public final String description;

    private Indexable(Builder builder) {
        name = builder.mName;
        url = builder.mUrl;
        image = builder.mImage;
        description = builder.mDescription;
    }

    public static class Builder {
        private String mName;
        private String mUrl;
        private String mImage;
        private String mDescription;

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setUrl(String url) {
            mUrl = url;
            return this;
        }

        public Builder setImage(String image) {
            mImage = image;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        /**
         * Nothing checks here for a missing name or url, which the SDK's build requires.
         */
        public Indexable build() {
            return new Indexable(this);
        }
    }
}
