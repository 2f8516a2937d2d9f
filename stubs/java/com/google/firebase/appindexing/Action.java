// Stand-in for Firebase App Indexing's com.google.firebase.appindexing.Action (not served by any
// registry): a user action of a type on a named object at a url, with its upload setting.
package com.google.firebase.appindexing;

public class Action {

    public final String type;
    public final String objectName;
    public final String objectUrl;
    public final boolean upload;

    private Action(Builder builder) {
        type = builder.mType;
        objectName = builder.mObjectName;
        objectUrl = builder.mObjectUrl;
        upload = builder.mUpload;
    }

    public static class Builder {
        private final String mType;
        private String mObjectName;
        private String mObjectUrl;
        private boolean mUpload = true;

        public Builder(String type) {
            mType = type;
        }

        public Builder setObject(String name, String url) {
            mObjectName = name;
            mObjectUrl = url;
            return this;
        }

        public Builder setMetadata(Metadata.Builder metadataBuilder) {
            mUpload = metadataBuilder.mUpload;
            return this;
        }

        /**
         * Nothing checks here that setObject was called, which the SDK's build requires.
         */
        public Action build() {
            return new Action(this);
        }
    }

    public static class Metadata {
        public static class Builder {
            private boolean mUpload = true;

            public Builder setUpload(boolean upload) {
                mUpload = upload;
                return this;
            }
        }
    }
}
