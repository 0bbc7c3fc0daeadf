/*
 * Stand-in for the cocos2d-x engine's activity (the engine is not served by any registry and is not
 * rebuilt here). It is a plain Activity: there is no GL view, so runOnGLThread runs the task at once
 * on the calling thread, and doResume only logs that the engine was asked to resume.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

public class Cocos2dxActivity extends Activity {
    public static void doResume() {
        Log.i(Cocos2dxLuaJavaBridge.TAG, "doResume");
    }

    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
