/*
 * Small working replacement for the OpenUDID library (not served by any registry). sync keeps one
 * identifier for this installation in the app's preferences: ANDROID_ID when the device has one,
 * else a random 64-bit hex value.
 */
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.SecureRandom;

public class OpenUDID_manager {
    private static final String PREFS = "openudid_prefs";
    private static final String KEY = "openudid";
    private static String openUDID = null;

    public static boolean isInitialized() {
        return openUDID != null;
    }

    public static String getOpenUDID() {
        return openUDID;
    }

    /**
     * Finishes before returning, so isInitialized is true at once; the library's sync asks other
     * apps that use it and may finish later.
     */
    public static void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null || id.length() == 0) {
                id = Long.toHexString(new SecureRandom().nextLong());
            }
            prefs.edit().putString(KEY, id).commit();
        }
        openUDID = id;
    }
}
