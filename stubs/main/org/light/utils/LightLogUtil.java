/*
 * Stand-in for the rendering engine's log helper, which is not part of this project: hands each
 * message on to android.util.Log.
 */
package org.light.utils;

import android.util.Log;

public class LightLogUtil {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
