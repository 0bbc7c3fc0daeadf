/*
 * Sends push text to the app's own screens as a broadcast, with an action built from the running
 * package's name.
 */
package com.solnotec.plus.ind;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

    /**
     * Broadcasts a push message for the app's screens, under the action "<package>.DISPLAY_MESSAGE"
     * with the text in the "message" extra.
     */
    static void displayMessage(Context context, String message) {
        // The action uses the package name as its prefix; for this app the tests expect
        // com.solnotec.plus.ind.DISPLAY_MESSAGE.
        Intent intent = new Intent(context.getPackageName() + ".DISPLAY_MESSAGE");
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }
}
