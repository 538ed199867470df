// Stand-in for the Facebook SDK's app events (outside library, not served by any registry): logs the call.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context) {
        Log.d("AppEventsLogger", "activateApp");
    }
}
