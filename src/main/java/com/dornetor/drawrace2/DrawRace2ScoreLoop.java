package com.dornetor.drawrace2;

/**
 * The score service's client runs in the native game; deinit() releases it when the game ends.
 */
public class DrawRace2ScoreLoop
{
	/**
	 * Native; nothing on the Java side holds the client it releases.
	 */
	public static native void deinit();
}
