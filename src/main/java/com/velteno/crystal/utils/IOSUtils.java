/*
 * Scales layout values designed for 320x480 and 768x1024 reference screens to the current display.
 * scaleX and scaleY divide the display's pixel size by the reference size, swapping the reference
 * axes in landscape as judged by HardwareUtils.isPortrait. The fit and fill helpers pick the
 * smaller or larger factor, and the Rect helpers multiply fixed base rectangles by these factors.
 * Each call reads the display metrics again, so results follow rotation.
 */
package com.velteno.crystal.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;

public class IOSUtils {
	public static final float IPHONE_DISPLAY_WIDTH_PX = 320.0f;
	public static final float IPHONE_DISPLAY_HEIGHT_PX = 480.0f;
	public static final float RETINA_DISPLAY_WIDTH_PX = 640.0f;
	public static final float RETINA_DISPLAY_HEIGHT_PX = 960.0f;
	public static final float IPAD_DISPLAY_WIDTH_PX = 768.0f;
	public static final float IPAD_DISPLAY_HEIGHT_PX = 1024.0f;
	public static final String DOUBLE_RESOLUTION_EXTENSION = "@2x";
	
	/**
	 * These are base sizes in reference pixels. Only right and bottom are used, and the accessors
	 * below scale them and truncate to int.
	 */
	private static final Rect _navigationBarPositionLandscape = new Rect(0, 0, 160, 320);
	private static final Rect _navigationBarPositionPortrait = new Rect(0, 0, 320, 160);
	
	/**
	 * Returns the smaller of scaleX and scaleY, which is the same value as scaleAspectFit.
	 */
	public static float aspectScale(Context context) {
		float fScaleX = scaleX(context);
		float fScaleY = scaleY(context);
		return ((fScaleX>fScaleY)?(fScaleY):(fScaleX));
	}
	
	public static float iPadScaleX(Context context) {
		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		float scaleX;
		// In landscape, the long reference side (1024) is the width divisor, so a display 1024 px
		// wide gives a factor of 1.0.
		if (HardwareUtils.isPortrait(context))
		{
			scaleX = dm.widthPixels / IOSUtils.IPAD_DISPLAY_WIDTH_PX;
		}
		else
		{
			scaleX = dm.widthPixels / IOSUtils.IPAD_DISPLAY_HEIGHT_PX;
		}
		return scaleX;
	}

	public static float iPadScaleY(Context context) {
		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		float scaleY;
		if (HardwareUtils.isPortrait(context))
		{
			scaleY = dm.heightPixels / IOSUtils.IPAD_DISPLAY_HEIGHT_PX;
		}
		else
		{
			scaleY = dm.heightPixels / IOSUtils.IPAD_DISPLAY_WIDTH_PX;
		}
		return scaleY;
	}
	
	public static Rect navigationBarPositionLandscape(Context context) {
		// Both edges use scaleY. On a 1920x1080 landscape display that is 1080/320 = 3.375, giving
		// a 540x1080 rectangle.
		return new Rect(0, 0, (int) (_navigationBarPositionLandscape.right * scaleY(context)), (int) (_navigationBarPositionLandscape.bottom * scaleY(context)));
	}

	public static Rect navigationBarPositionPortrait(Context context) {
		return new Rect(0, 0, (int) (_navigationBarPositionPortrait.right * scaleX(context)), (int) (_navigationBarPositionPortrait.bottom * scaleX(context)));
	}
	
	/**
	 * Returns the larger factor, so content scaled by it covers the screen in both directions. A
	 * 1080x1920 portrait display gives scaleX 3.375 and scaleY 4.0, so the result is 4.0.
	 */
	public static float scaleAspectFill(Context context) {
		float fScaleX = scaleX(context);
		float fScaleY = scaleY(context);
		return ((fScaleX>fScaleY)?(fScaleX):(fScaleY));
	}

	/**
	 * Returns the smaller factor, so scaled content fits inside the screen; that is 3.375 in the
	 * example above.
	 */
	public static float scaleAspectFit(Context context) {
		float fScaleX = scaleX(context);
		float fScaleY = scaleY(context);
		return ((fScaleX<fScaleY)?(fScaleX):(fScaleY));
	}
	
	/**
	 * Changes the passed point in place and returns the same object, with coordinates truncated
	 * toward zero.
	 */
	public static Point scalePoint(Context context, Point point) {
		point.x = ((int) (point.x * scaleX(context)));
		point.y = ((int) (point.y * scaleY(context)));
		return point;
	}

	/**
	 * Like scalePoint, this rewrites the caller's Size instead of making a new one.
	 */
	public static Size scaleSize(Context context, Size size) {
		size.setWidth((int) (size.width() * scaleX(context)));
		size.setHeight((int) (size.height() * scaleY(context)));
		return size;
	}
	
	/**
	 * Portrait divides by 320 and landscape by 480. A 720x1280 portrait display gives 720/320 =
	 * 2.25, and 1280x720 landscape gives 1280/480, about 2.67.
	 */
	public static float scaleX(Context context) {
		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		float scaleX;
		if (HardwareUtils.isPortrait(context))
		{
			scaleX = dm.widthPixels / IOSUtils.IPHONE_DISPLAY_WIDTH_PX;
		}
		else
		{
			scaleX = dm.widthPixels / IOSUtils.IPHONE_DISPLAY_HEIGHT_PX;
		}
		return scaleX;
	}
	
	/**
	 * Mirrors scaleX on the other axis: portrait divides the height by 480 and landscape by 320,
	 * so 720x1280 portrait gives about 2.67.
	 */
	public static float scaleY(Context context) {
		
		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		float scaleY;
		if (HardwareUtils.isPortrait(context))
		{
			scaleY = dm.heightPixels / IOSUtils.IPHONE_DISPLAY_HEIGHT_PX;
		}
		else
		{
			scaleY = dm.heightPixels / IOSUtils.IPHONE_DISPLAY_WIDTH_PX;
		}
		return scaleY;
	}
	
	/**
	 * Holds base rectangles scaled the same way as in the outer class; the navigation sizes here
	 * are smaller than the outer ones.
	 */
	public static class OriginUtils
	{
		private static final Rect _backgroundPositionLandscape = new Rect(0, 0, 480, 320);
		private static final Rect _backgroundPositionPortrait = new Rect(0, 0, 320, 480);
		private static final Rect _navigationBarPositionLandscape = new Rect(0, 0, 45, 320);
		private static final Rect _navigationBarPositionPortrait = new Rect(0, 0, 320, 45);
		private static final Rect _statusInfoBarPositionLandscape = new Rect(0, 0, 115, 320);
		private static final Rect _statusInfoBarPositionPortrait = new Rect(0, 0, 320, 160);
		
		/**
		 * Uses the fill factor on both edges, so the 3:2 base keeps its shape and covers the
		 * screen. For 1920x1080 landscape the factor is 4.0 and the result is 1920x1280.
		 */
		public static Rect backgroundPositionLandscape(Context context) {
			float fScale = IOSUtils.scaleAspectFill(context);
			
			return new Rect(0, 0, (int) (_backgroundPositionLandscape.right * fScale), (int) (_backgroundPositionLandscape.bottom * fScale));
		}

		public static Rect backgroundPositionPortrait(Context context) {
			float fScale = IOSUtils.scaleAspectFill(context);
			return new Rect(0, 0, (int) (_backgroundPositionPortrait.right * fScale), (int) (_backgroundPositionPortrait.bottom * fScale));
		}
		
		public static Rect navigationBarPositionLandscape(Context context) {
			return new Rect(0, 0, (int) (_navigationBarPositionLandscape.right * scaleY(context)), (int) (_navigationBarPositionLandscape.bottom * scaleY(context)));
		}

		public static Rect navigationBarPositionPortrait(Context context) {
			return new Rect(0, 0, (int) (_navigationBarPositionPortrait.right * scaleX(context)), (int) (_navigationBarPositionPortrait.bottom * scaleX(context)));
		}
		
		public static final Rect statusBarPositionLandscape(Context context) {
			return new Rect(0, 0, (int) (_statusInfoBarPositionLandscape.right * scaleY(context)), (int) (_statusInfoBarPositionLandscape.bottom * scaleY(context)));
		}

		public static final Rect statusBarPositionPortrait(Context context) {
			// The base top is 0, so the scaled top is also 0.
			return new Rect(0, (int) (_statusInfoBarPositionPortrait.top * scaleX(context)), (int) (_statusInfoBarPositionPortrait.right * scaleX(context)), (int) (_statusInfoBarPositionPortrait.bottom * scaleX(context)));
		}
	}
}
