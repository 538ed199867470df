// Stand-in for the Firebase SDK (outside library, not served by any registry): logs the call.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    public static void initializeApp(Context context) {
        // Firebase returns the app here; this returns nothing.
        Log.d("FirebaseApp", "initializeApp");
    }
}
