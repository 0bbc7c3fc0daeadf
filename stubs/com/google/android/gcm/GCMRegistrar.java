/*
 * Small working replacement for the registrar of the GCM client library (not served by any
 * registry). The registration id is kept in the app's preferences; register sends the request to
 * the push service, and the answer arrives through GCMBaseIntentService, which stores it.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    /** Plain: every device here counts as able to receive. */
    public static void checkDevice(Context context) {
    }

    /** Plain: the manifest is not inspected. */
    public static void checkManifest(Context context) {
    }

    /** The id stored on this device, "" when there is none. */
    public static String getRegistrationId(Context context) {
        // Returned as stored even after an app update, whereas the library gives "" once the app
        // version differs from the one saved with the id.
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
