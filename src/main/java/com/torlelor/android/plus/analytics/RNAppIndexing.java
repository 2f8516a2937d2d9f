/*
 * Lets script code report the page the user is viewing to Firebase App Indexing. Each
 * indexLocation call first ends the action started by the previous call. If the new map is usable,
 * it then updates the index with a page built from the map and starts a matching user action. A
 * null or unusable map leaves no action running. The current action is the only state kept between
 * calls.
 */
package com.torlelor.android.plus.analytics;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the following API call to React Native
 * AppIndexing.indexLocation(json: object)
 * Sending null ends the current indexing action
 */
public class RNAppIndexing extends ReactContextBaseJavaModule {

    private static final String REACT_CLASS = "AppIndexing";
    private static final String TITLE_KEY = "title";
    private static final String DESCRIPTION_KEY = "contentDescription";
    private static final String THUMBNAIL_KEY = "thumbnailURL";
    private static final String ACTION_KEY = "androidActionType";
    private static final String URL_KEY = "url";
    private static final String UNSUPPORTED_KEY = "unsupported";
    private static final String PRIVATE_KEY = "private";
    /**
     * The action types script code may request; any other value falls back to ViewAction.
     */
    private static final List<String> ACTION_TYPES = new ArrayList<String>() {{
        add("ActivateAction");
        add("AddAction");
        add("BookmarkAction");
        add("CommentAction");
        add("LikeAction");
        add("ListenAction");
        add("SendAction");
        add("ShareAction");
        add("ViewAction");
        add("WatchAction");
    }};

    /**
     * The action started by the last successful call, or null; it is ended before the next call
     * replaces it.
     */
    private Action mCurrentAction;

    public RNAppIndexing(ReactApplicationContext reactContext) {

        super(reactContext);

    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void indexLocation(ReadableMap indexingJsonObject) {
        if (mCurrentAction != null) {
            FirebaseUserActions.getInstance().end(mCurrentAction);
        }
        mCurrentAction = buildAction(indexingJsonObject);
        // buildAction and buildIndexable apply the same checks to the map, so whenever an action
        // was built, the indexable is built too and is not null.
        if (mCurrentAction != null) {
            Indexable indexable = buildIndexable(indexingJsonObject);

            FirebaseAppIndex.getInstance().update(indexable);
            FirebaseUserActions.getInstance().start(mCurrentAction);
        }
    }

    private Indexable buildIndexable(ReadableMap map) {
        // Rejects a null map, a map with "unsupported" set to true, and a map missing either the
        // title or the url.
        if (map == null || (map.hasKey(UNSUPPORTED_KEY) && map.getBoolean(UNSUPPORTED_KEY))
                || !map.hasKey(TITLE_KEY)
                || !map.hasKey(URL_KEY)) {
            return null;
        }
        Indexable.Builder pageBuilder = new Indexable.Builder()
                .setName(map.getString(TITLE_KEY))
                .setUrl(map.getString(URL_KEY));
        // Thumbnail and description are optional; a key that is present but holds null is skipped
        // just like a missing key.
        if (map.hasKey(THUMBNAIL_KEY) && map.getString(THUMBNAIL_KEY) != null) {
            pageBuilder.setImage(map.getString(THUMBNAIL_KEY));
        }
        if (map.hasKey(DESCRIPTION_KEY) && map.getString(DESCRIPTION_KEY) != null) {
            pageBuilder.setDescription(map.getString(DESCRIPTION_KEY));
        }
        return pageBuilder.build();
    }

    private Action buildAction(ReadableMap map) {
        if (map == null || (map.hasKey(UNSUPPORTED_KEY) && map.getBoolean(UNSUPPORTED_KEY)) || !map.hasKey(TITLE_KEY) || !map.hasKey(URL_KEY)) {
            return null;
        }

        // For example, an androidActionType of "ShareAction" is kept, while "ShareAct", or no key
        // at all, gives ViewAction.
        String actionType = "ViewAction";
        if (map.hasKey(ACTION_KEY)) {
            String checkedType = map.getString(ACTION_KEY);
            for (String type : ACTION_TYPES) {
                if (type.equals(checkedType)) {
                    actionType = checkedType;
                    break;
                }
            }
        }

        Action.Builder actionBuilder = new Action.Builder(actionType);
        actionBuilder.setObject(map.getString(TITLE_KEY), map.getString(URL_KEY));

        Action.Metadata.Builder metadataBuilder = new Action.Metadata.Builder();
        // Upload is turned off only when "private" is present and true; if it is absent or false,
        // the action is uploaded.
        if (map.hasKey(PRIVATE_KEY) && map.getBoolean(PRIVATE_KEY)) {
            metadataBuilder.setUpload(false);
        } else {
            metadataBuilder.setUpload(true);
        }
        actionBuilder.setMetadata(metadataBuilder);
        return actionBuilder.build();
    }
}
