/*
 * Runs one launch under Robolectric as a program, not only as a test. main hands the class to
 * JUnitCore, prints each failure's trace and exits with 0 or 1. The launch test builds the Intent
 * from system properties and brings Jinhua up. It then prints the orientation, splash, room, kept
 * link and billing state, pauses and stops the activity, prints the splash again, and prints every
 * engine log line.
 */
package com.solnotec.jinhua;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric plays the phone. Jinhua is opened with an Intent made from -Dlink=URI,
 * -Droomid=.. and -Dttype=.., taken through create, start and resume, then pause and stop, and what
 * a person would see is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when every test passed, so a calling script can test it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        Intent intent = AppHost.intent();
        String link = System.getProperty("link", "");
        // An empty link leaves the Intent as a plain launch, with no action and no data.
        if (!link.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        String roomid = System.getProperty("roomid", "");
        String ttype = System.getProperty("ttype", "");
        // Both extras go in when either one is given, and the missing one is an empty string. For
        // example, -Droomid=42 alone sends roomid 42 with an empty ttype.
        if (!roomid.isEmpty() || !ttype.isEmpty()) {
            intent.putExtra("game_roomid", roomid).putExtra("ttype", ttype);
        }

        ActivityController<Jinhua> controller = AppHost.launch(intent);
        // Anything other than sensor landscape is printed as portrait.
        boolean landscape = controller.get().getRequestedOrientation()
                == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        System.out.println("orientation: " + (landscape ? "landscape" : "portrait") + " (sensor)");
        System.out.println("splash dialog showing: " + splashShowing());
        System.out.println("room: \"" + Helper.getRoomid() + "\", ttype: \"" + Helper.getTtype() + "\"");
        System.out.println("kept link: " + FbBridge.fbUrl);
        System.out.println("billing ready: " + GoogleWalletBridge.iap_is_ok);

        controller.pause().stop();
        System.out.println("after pause and stop, splash dialog showing: " + splashShowing());
        // Prints the raw log lines, with values still in Base64, unlike AppHost.scriptCalls.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cocos2d-x")) {
            System.out.println("script call: " + item.msg);
        }
    }

    private static boolean splashShowing() {
        // Also false when the splash was never made or has already been cleared to null.
        return Helper._mSplashDialog != null && Helper._mSplashDialog.isShowing();
    }
}
