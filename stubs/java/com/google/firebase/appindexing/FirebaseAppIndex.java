// Stand-in for Firebase App Indexing's com.google.firebase.appindexing.FirebaseAppIndex (not served
// by any registry), with the no-argument getInstance(): keeps the indexed pages in memory by url.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseAppIndex {

    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();

    private final Map<String, Indexable> mIndex = new LinkedHashMap<>();

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    /**
     * Pages are kept only in memory, keyed by url, so a repeated url replaces the earlier page.
     * The task is already complete.
     */
    public synchronized Task<Void> update(Indexable... indexables) {
        for (Indexable indexable : indexables) {
            mIndex.put(indexable.url, indexable);
        }
        return Tasks.forResult(null);
    }

    public synchronized Map<String, Indexable> getIndex() {
        return new LinkedHashMap<>(mIndex);
    }
}
