// Stand-in for the alarm library com.android.deskclock (outside library, not served by any registry): its flag.
package com.android.deskclock;

public class g {
    public static boolean a;
}
