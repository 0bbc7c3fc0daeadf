/*
 * Keeps three things in static fields that every caller shares: the activity, one Facebook
 * CallbackManager made when the class loads, and the id of the script listener. When
 * setLuaListener finds a link already kept in fbUrl, it passes true, so no release follows the
 * call. It then clears fbUrl, so a kept link goes out once only.
 */
package com.solnotec.jinhua;

import com.facebook.CallbackManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Static bridge between the Lua side and Facebook. Jinhua hands links it is opened with to the
 * script listener, or keeps them in fbUrl until the scripts register one.
 */
public class FbBridge {
    /** -1 until the scripts register their link listener. */
    public static int luaListenerCallbackId = -1;
    public static String fbUrl = null;
    private static Cocos2dxActivity context;
    private static CallbackManager callbackManager = CallbackManager.Factory.create();

    public static void setContext(Cocos2dxActivity _context) {
        context = _context;
    }

    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    /**
     * Registers the script function that receives links. A link kept before is handed on at once.
     */
    public static void setLuaListener(int callbackId) {
        luaListenerCallbackId = callbackId;
        if (fbUrl != null) {
            Helper.executeScriptHandler(callbackId, fbUrl, true);
            fbUrl = null;
        }
    }
}
