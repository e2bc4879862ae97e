package com.velteno.crystal.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageUtils {

	/**
	 * Returns a resized version of the bitmap, scaled from the iPhone display width to the
	 * width of the current display. Tablets get the bitmap back unchanged.
	 * @param context
	 * @param bitmap
	 * @param bRetina - if this is the high density resource (see @2x for ios)
	 * @return
	 */
	public static Bitmap resizeBitmapForDisplay(Context context, Bitmap bitmap, boolean bRetina) 
	{
		// A retina asset is authored at double width, so the reference becomes 640.
		float retinaScale = (bRetina?(2.0f):(1.0f));
		float iPhoneWidth = (IOSUtils.IPHONE_DISPLAY_WIDTH_PX * retinaScale);
		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
	    
		int nWidth = dm.widthPixels;
		int nHeight = dm.heightPixels;
				
		// In landscape the height is the short side, which matches the portrait reference width.
		// For example, an 800-pixel short side with a non-retina asset gives a scale of 2.5.
		float fRequiredWidth = ((HardwareUtils.isLandscape(context))?(nHeight):(nWidth));
		float fScale = fRequiredWidth / iPhoneWidth;

		int nBitmapWidth = bitmap.getWidth();
		int nBitmapHeight = bitmap.getHeight();
		int newWidth = (int)((float)nBitmapWidth * fScale);
		int newHeight = (int)((float)nBitmapHeight * fScale);
		
		// Phones only; on tablets the computed size is unused and the input is returned as is.
		boolean bResize = !HardwareUtils.isTablet(context);
				
		if (bResize)
		{
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
			// A new bitmap replaces the input, which is recycled, so callers must use only the
			// returned bitmap; at the same size the input itself comes back.
			if (scaledBitmap != bitmap)
				bitmap.recycle();
			System.gc();
			bitmap = scaledBitmap;
		}
		return bitmap;
	}

	/**
	 * convenience method
	 * @param context
	 * @param filePath
	 * @return
	 */
	public static Bitmap resizeBitmapForDisplay(Context context, String filePath) {
		// The path counts as retina when "@2x" appears anywhere in it.
		boolean bRetina = filePath.contains(IOSUtils.DOUBLE_RESOLUTION_EXTENSION);
		// A file that cannot be decoded gives null.
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		return (bitmap != null) ? resizeBitmapForDisplay(context, bitmap, bRetina) : null;
	}
	
	/**
	 * Returns false if anything throws. The quality value has no effect because PNG is lossless.
	 */
	public static boolean saveBitmapAsPNG(Bitmap bitmap, String filePath)
	{
		boolean bSuccess = false;
		
		OutputStream output = null;
		File file = new File(filePath);
		
		try {
			output = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			output.flush();
			bSuccess = true;
		} catch (Exception e) {
			
		} finally {
			StreamUtils.closeOutPutStreamIgnoringErrors(output);
		}
		
		return bSuccess;
	}
}
