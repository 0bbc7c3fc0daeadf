/*
 * Gives every test the same start. reset clears the static fields that outlive a single
 * Robolectric test. intent and launch bring Jinhua up through create, start and resume.
 * scriptCalls reads back, from the "cocos2d-x" log, what was sent to the scripts. Tests call reset
 * before launching, since a launch and the bridges fill those fields.
 */
package com.solnotec.jinhua;

import android.content.Intent;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests share: the app's static state made fresh (a new process), a launch of Jinhua as the
 * phone does it, and what reached the scripts through the engine stand-in's log.
 */
public final class AppHost {

    /**
     * The fields are static, so a value set by one test would otherwise carry into the next.
     * Clearing Jinhua.instance lets a launch run its set-up again.
     */
    public static void reset() {
        Jinhua.instance = null;
        Helper._mSplashDialog = null;
        Helper.gcm_reg_id = null;
        Helper.setRoomid(null);
        Helper.setTtype(null);
        FbBridge.luaListenerCallbackId = -1;
        FbBridge.fbUrl = null;
        GoogleWalletBridge.iap_is_ok = false;
        GoogleWalletBridge.myproductIds.clear();
    }

    public static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), Jinhua.class);
    }

    public static ActivityController<Jinhua> launch(Intent intent) {
        return Robolectric.buildActivity(Jinhua.class, intent).create().start().resume();
    }

    /** Each script call, as "call <id> <value, decoded>" or "release <id>". */
    public static List<String> scriptCalls() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cocos2d-x")) {
            // A log line reads "<name> <id> <value>". The value part may be missing, and it is
            // then read as an empty string, as in "call 11 " from HelperTest.
            String[] parts = item.msg.split(" ");
            if (parts[0].equals("callLuaFunctionWithString")) {
                // The value is Base64-decoded and turned back into text, so
                // executeScriptHandler(4, "kept", true) shows up as "call 4 kept".
                String value = parts.length > 2 ? new String(Base64.decode(parts[2], Base64.DEFAULT)) : "";
                calls.add("call " + parts[1] + " " + value);
            } else if (parts[0].equals("releaseLuaFunction")) {
                calls.add("release " + parts[1]);
            }
        }
        return calls;
    }

    /** Waits, up to 20 s, for the threads the app starts until count script calls have been made. */
    public static List<String> awaitScriptCalls(int count) throws InterruptedException {
        // 200 rounds of 100 ms make up the 20 s limit. Whatever is logged by then is returned, so
        // a caller that checks the size still sees too few calls.
        for (int i = 0; i < 200 && scriptCalls().size() < count; i++) {
            Thread.sleep(100);
        }
        return scriptCalls();
    }
}
