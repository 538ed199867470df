// Stand-in for Firebase App Indexing (outside library, not served by any registry): logs started and ended actions.
package com.google.firebase.appindexing;

import android.util.Log;

public class FirebaseUserActions {
    private static final FirebaseUserActions instance = new FirebaseUserActions();

    public static FirebaseUserActions getInstance() {
        return instance;
    }

    public void start(Action action) {
        // Firebase returns a Task here; this returns nothing.
        Log.d("FirebaseUserActions", "start " + action);
    }

    public void end(Action action) {
        Log.d("FirebaseUserActions", "end " + action);
    }
}
