package com.arellomobile.android.push;

/**
 * Stand-in for the push service's client (an outside service): holds the flag the game sets.
 */
public class PushManager {
    /** True when the launching activity started without saved state. */
    public static boolean BUNDLE_NULL = false;
}
