package com.dornetor.drawrace2;

/**
 * The game's sound and music play in the native game; the activity's lifecycle reaches them here.
 */
public class DrawRace2Audio
{
	/**
	 * Each is called for the activity lifecycle step it is named after.
	 */
	public static native void onPause();
	public static native void onResume();
	public static native void destroy();
}
