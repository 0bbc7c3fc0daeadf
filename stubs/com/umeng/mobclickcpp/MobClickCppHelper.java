/*
 * Stand-in for Umeng's analytics helper for cocos2d-x (not served by any registry; analytics is not
 * rebuilt here). It loads no native library and sends nothing.
 */
package com.umeng.mobclickcpp;

import android.content.Context;

public class MobClickCppHelper {
    public static void loadLibrary() {
    }

    public static void init(Context context) {
    }
}
