/*
 * Stores the Cocos2dx activity passed in within one static field.
 */
package com.solnotec.jinhua;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ShareSDKBridge {
    private static Cocos2dxActivity context;

    public static void setContext(Cocos2dxActivity _context) {
        context = _context;
    }
}
