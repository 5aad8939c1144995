// Stand-in for the analytics SDK, which is not rebuilt: each event and its params go to Android's log.
package com.b.a;

import android.util.Log;

import java.util.Map;

public class a_2 {
    private static final String TAG = "Analytics";

    public static void a(String event) {
        Log.i(TAG, event);
    }

    public static void a(String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }
}
