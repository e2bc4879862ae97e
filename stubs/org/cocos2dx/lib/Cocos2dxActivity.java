package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the Cocos2d-x engine's activity (the engine is not here): a plain Activity that keeps
 * the package name the game hands it.
 */
public class Cocos2dxActivity extends Activity {
    protected static String packageName;

    public void setPackageName(String name) {
        packageName = name;
    }
}
