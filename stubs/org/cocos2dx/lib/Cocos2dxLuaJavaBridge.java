/*
 * Stand-in for the cocos2d-x engine's Lua bridge (the engine is not served by any registry and is not
 * rebuilt here). There are no scripts: each call is logged under the tag "cocos2d-x" with the
 * function id and the value, so that what reaches the scripts can be read.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    static final String TAG = "cocos2d-x";

    /**
     * Returns nothing, where the engine's native call returns an int.
     */
    public static void callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i(TAG, "callLuaFunctionWithString " + luaFunctionId + " " + value);
    }

    public static void releaseLuaFunction(int luaFunctionId) {
        Log.i(TAG, "releaseLuaFunction " + luaFunctionId);
    }
}
