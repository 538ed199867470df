// Stand-in for the alarm library com.android.deskclock (outside library, not served by any registry): logs the value it is given.
package com.android.deskclock.b;

import android.util.Log;

public class c {
    public static void a(String s) {
        Log.d("deskclock", "b.c.a " + s);
    }
}
