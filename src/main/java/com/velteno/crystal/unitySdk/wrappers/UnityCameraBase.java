/*
 * Holds the name of the Unity object that the wrappers send messages to; the field is static, so
 * every subclass shares it.
 */
package com.velteno.crystal.unitySdk.wrappers;

public class UnityCameraBase {
	
	private static String mCamera = "Main Camera";
	
	public static String camera() {
		return mCamera;
	}
	
	public static void setCamera(String camera) {
		mCamera = camera;
	}

}
