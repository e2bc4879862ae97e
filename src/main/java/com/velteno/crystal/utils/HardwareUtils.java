/*
 * Reads facts about the device and its display for an Android context: pixel resolution, density,
 * rotation, whether a camera is present, and whether the device counts as a tablet. Most methods
 * query the default display through the window service. isPortrait compares the resolution's
 * height with its width, so a square screen counts as portrait. isLandscape and screenOrientation
 * both build on isPortrait.
 */
package com.velteno.crystal.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class HardwareUtils 
{
	private static final int HONEYCOMB_MAX = 13;
	private static final int HONEYCOMB_MIN = 11;
	private static final int MAX_SCREEN_SIZE_FOR_PHONE_INCHES = 7;
	
	public static enum ScreenOrientation {
		Portrait
		{
			public String toString()
			{
				return "portrait";
			}
		},
		LandscapeLeft
		{
			public String toString()
			{
				return "landscapeleft";
			}
		},
		PortraitUpsideDown
		{
			public String toString()
			{
				return "portraitup";
			}
		},
		LandscapeRight
		{ 
			public String toString()
			{
				return "landscaperight";
			}			
		}
	};
	
	/**
	 * Returns one of the Surface.ROTATION_* constants, which give the display's turn from its
	 * natural orientation.
	 */
	public static int ScreenRotation(Context context)
	{
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return display.getOrientation();
	}
	
	public static boolean hasCamera(Context context)
	{
		boolean bHasCamera = false;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
		{
		    PackageManager pm = context.getPackageManager();
		    
		    // hasSystemFeature is looked up by reflection
		    Method []methods = pm.getClass().getMethods();
		    
		    // Each public method named hasSystemFeature is tried with the camera feature. The
		    // first Boolean result ends the search, and a call that throws is ignored so the next
		    // match is tried. On SDKs below ECLAIR, or when no method matches, the answer stays
		    // false.
		    for(int n=0; n<methods.length; ++n)
		    {
		    	Method m = methods[n];
		    	
		    	if (m.getName().compareTo("hasSystemFeature") == 0)
		    	{
		    		Object oRet;
					try {
						oRet = m.invoke(pm, PackageManager.FEATURE_CAMERA);
			    		if (oRet instanceof Boolean)
			    		{
			    			bHasCamera = (Boolean) oRet;
			    			break;
			    		}
					} 
					catch (Exception e) {
					}
		    	}
		    }
		}
		
		return bHasCamera;
	}
	
	public static boolean isLandscape(Context context)
	{
		return !isPortrait(context);
	}

	public static boolean isPortrait(Context context)
	{
		Size size = screenResolution(context);
		return ( (size.height() >= size.width()) );
	}
	
	public static boolean isTablet(Context context) 
	{
		boolean isATablet = false;
		
		int sdk = Build.VERSION.SDK_INT;
		
		// SDK levels 11 through 13 are reported as tablets without measuring the screen.
		if ((sdk >= HONEYCOMB_MIN) &&
			(sdk <= HONEYCOMB_MAX))
		{
			isATablet = true;
		}
		
		if (!isATablet)
		{
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			// Physical size in inches is pixels divided by dots per inch on each axis. For
			// example, 1280x800 px at 213 dpi gives about 6.01 by 3.76 inches, a diagonal of about
			// 7.09, so the device counts as a tablet.
			float x = dm.widthPixels/dm.xdpi;
			float y = dm.heightPixels/dm.ydpi;	    
			double screenInchesDiagnolal = Math.sqrt(x*x + y*y);
			
			if(screenInchesDiagnolal >= MAX_SCREEN_SIZE_FOR_PHONE_INCHES)
			{  
				isATablet = true;  
			} 
		}
		
	    return isATablet;
	}
	
	public static float screenDensityScale(Context context)
	{
		DisplayMetrics dm = new DisplayMetrics();
	    WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
	    wm.getDefaultDisplay().getMetrics(dm);
	    return dm.density;
	}
	
	public static ScreenOrientation screenOrientation(Context context)
	{
		int nRotation = ScreenRotation(context);
		ScreenOrientation orientation = ScreenOrientation.Portrait;
		
		// The rotation is combined with the current aspect, so the same rotation can map to
		// different values. ROTATION_90 with a landscape aspect gives LandscapeLeft, but with a
		// portrait aspect it gives Portrait. An unrecognised rotation leaves Portrait.
		switch(nRotation)
		{
		case Surface.ROTATION_0:
			orientation = ((HardwareUtils.isPortrait(context))?(ScreenOrientation.Portrait):(ScreenOrientation.LandscapeRight));
			break;
			
		case Surface.ROTATION_90:
			orientation = ((HardwareUtils.isLandscape(context))?(ScreenOrientation.LandscapeLeft):(ScreenOrientation.Portrait));
			break;
			
		case Surface.ROTATION_180:
			orientation = ((HardwareUtils.isPortrait(context))?(ScreenOrientation.PortraitUpsideDown):(ScreenOrientation.LandscapeLeft));
			break;
		
		case Surface.ROTATION_270:
			orientation = ((HardwareUtils.isLandscape(context))?(ScreenOrientation.LandscapeRight):(ScreenOrientation.PortraitUpsideDown));
			break;
		}
		return orientation;
	}
	
	public static Size screenResolution(Context context)
	{
	    DisplayMetrics dm = new DisplayMetrics();
	    WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
	    wm.getDefaultDisplay().getMetrics(dm);
		return new Size(dm.widthPixels, dm.heightPixels);
	}
}
