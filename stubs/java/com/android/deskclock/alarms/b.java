// Stand-in for the alarm library com.android.deskclock (outside library, not served by any registry): logs the class it is given.
package com.android.deskclock.alarms;

import android.util.Log;

public class b {
    public static void a(Class<?> c) {
        Log.d("deskclock", "alarms.b.a " + c.getName());
    }
}
