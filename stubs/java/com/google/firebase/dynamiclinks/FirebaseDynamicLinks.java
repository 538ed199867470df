// Stand-in for Firebase Dynamic Links (outside library, not served by any registry): logs the intent.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.util.Log;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public void getDynamicLink(Intent intent) {
        // Firebase returns a Task of link data; here nothing.
        Log.d("FirebaseDynamicLinks", "getDynamicLink " + intent);
    }
}
