// Stand-in for Firebase App Indexing's com.google.firebase.appindexing.FirebaseUserActions (not
// served by any registry), with the no-argument getInstance(): keeps the started actions that have
// not ended, in memory.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUserActions {

    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();

    private final List<Action> mActiveActions = new ArrayList<>();

    public static FirebaseUserActions getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> start(Action action) {
        mActiveActions.add(action);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> end(Action action) {
        // Removes only the same Action object, because Action has no equals here. Ending an action
        // that was never started does nothing.
        mActiveActions.remove(action);
        return Tasks.forResult(null);
    }

    public synchronized List<Action> getActiveActions() {
        return new ArrayList<>(mActiveActions);
    }
}
