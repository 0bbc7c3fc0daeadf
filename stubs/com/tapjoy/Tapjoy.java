/*
 * Stand-in for the Tapjoy ad SDK (not served by any registry; ad services are not rebuilt here).
 * It only logs when the activity's session starts and stops.
 */
package com.tapjoy;

import android.app.Activity;
import android.util.Log;

public class Tapjoy {
    public static void onActivityStart(Activity activity) {
        Log.i("Tapjoy", "session started");
    }

    public static void onActivityStop(Activity activity) {
        Log.i("Tapjoy", "session stopped");
    }
}
