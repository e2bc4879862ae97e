package com.velteno.crystal.ui.theming;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velteno.crystal.utils.ServerUtils;
import com.velteno.crystal.ThemingDelegate;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.FileUtils;
import com.velteno.crystal.utils.ImageUtils;
import com.velteno.crystal.utils.Reference;
import com.velteno.crystal.utils.StreamUtils;
import com.velteno.crystal.views.BusyView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Theming
{
	static
	{
		DLog.allowTag("dalvikvm");
	}
	
	private static final String TAG = "Theming";
	
	public static final String SKIN_THEME_NAVIGATION_CONTROLLER_SKIN_DESCRIPTION_FILE_PORTRAIT = "globalnav_portrait";
	public static final String SKIN_THEME_NAVIGATION_CONTROLLER_SKIN_DESCRIPTION_FILE_LANDSCAPE = "globalnav_landscape";
	
	public static final String SKIN_THEME_NAVIGATION_CONTROLLER_SKIN_DESCRIPTION_FILE_PORTRAIT_BASIC = "basicnav_portrait";
	public static final String SKIN_THEME_NAVIGATION_CONTROLLER_SKIN_DESCRIPTION_FILE_LANDSCAPE_BASIC = "basicnav_landscape";
	
	/** Url to retrieve banner advertisements related to theme */
	public static final String SKIN_THEME_IMAGES_BANNER_FILES = ServerUtils.CRYSTAL_SERVER + "/banners/advert_global.img";
	
	/** Shared Instance */
	private static Theming _instance = null;
	
	/** Constants */
	enum ThemeType
	{
		UNDEFINED,
		RESOURCE,
		URL
	}
		
	private final String FILE_PREFIX_SEPERATOR 			= "_";
	/**
	 * A 500 KB copy buffer, allocated on each call to createFileFromInputStream.
	 */
	private final int    ZIP_FILE_BUFFER_LENGTH 		= 500 * 1024;
	private final String MASTER_CTD_FILE 				= "master";
	private final String CTD_EXTENSION 					= "ctd";
	public final int NO_THEME 							= -1;
	
	public static class OriginSkinConstants
	{	
		private static final String STATUS = "statusbar";
		private static final String NAVIGATION = "nav";
		private static final String BACKGROUND = "background";
		private static final String EXTENSION = "";
		private static final String LANDSCAPE = "_landscape";
		private static final String PORTRAIT = "_portrait";
		
		// Global
		public static class Global
		{
			private static final String GLOBAL = "global";
			
			// Portrait
			public static class Portrait
			{
				public static final String STATUS_CTD = GLOBAL + STATUS + PORTRAIT + EXTENSION;
				public static final String NAVIGATION_CTD = GLOBAL + NAVIGATION + PORTRAIT + EXTENSION;
				public static final String BACKGROUND_CTD = GLOBAL + BACKGROUND + PORTRAIT + EXTENSION;
			}
			
			// Landscape
			public static class Landscape
			{
				public static final String STATUS_CTD = GLOBAL + STATUS + LANDSCAPE + EXTENSION;
				public static final String NAVIGATION_CTD = GLOBAL + NAVIGATION + LANDSCAPE + EXTENSION;
				public static final String BACKGROUND_CTD = GLOBAL + BACKGROUND + LANDSCAPE + EXTENSION;
			}
		}
		
		public static class Basic
		{
			private static final String BASIC = "basic";
			
			// Portrait
			public static class Portrait
			{
				public static final String STATUS_CTD = BASIC + STATUS + PORTRAIT + EXTENSION;
				public static final String NAVIGATION_CTD = BASIC + NAVIGATION + PORTRAIT + EXTENSION;
				public static final String BACKGROUND_CTD = BASIC + BACKGROUND + PORTRAIT + EXTENSION;
			}
			
			// Landscape
			public static class Landscape
			{
				public static final String STATUS_CTD = BASIC + STATUS + LANDSCAPE + EXTENSION;
				public static final String NAVIGATION_CTD = BASIC + NAVIGATION + LANDSCAPE + EXTENSION;
				public static final String BACKGROUND_CTD = BASIC + BACKGROUND + LANDSCAPE + EXTENSION;
			}	
		}
	}
	
	/** Member Variables */
	private WeakReference<Context> _contextReference 	= null;
	private int _currentTheme 							= NO_THEME;
	private String _currentThemeString 					= null;
	private MasterThemeDescription _masterDescription 	= null;
	private Map<String, SoftReference<ThemeDescription>> _skinDescriptionCache = new HashMap<String, SoftReference<ThemeDescription>>();
	private String _containingFolderName 				= null;
	private String _themeCapsCache 						= null;
	
	/** Bitmap Cache */
	private Map<String, SoftReference<Bitmap>> _bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
	
	/**
	 * Private constructor
	 * @param context
	 */
	private Theming(Context context)
	{
		assert(context != null);
		
		setContext(context);
	}
	
	/**
	 * Returns the absolute path for a file in the current theme
	 * @param path
	 * @return
	 */
	private String absoluteImagePath(String path)
	{
		String filename = path.replace("/", "_");
		return themeRoot().getAbsolutePath() + "/" + _currentThemeString + FILE_PREFIX_SEPERATOR + filename;
	}
	
	/**
	 * Returns the context
	 * @return
	 */
	private Context context()
	{
		// The context is held weakly, so this returns null once the last context passed in is
		// collected. Every file operation then throws NullPointerException.
		return _contextReference.get();
	}
	
	/**
	 * Copy the zip file to the current application package files directory
	 * @param resourceId
	 * @return
	 */
	private File copyZipResourceToFile(int resourceId)
	{
		File zipFile = null;
		InputStream zipStream = null;
		try
		{
			zipStream = context().getResources().openRawResource(resourceId);
			// The zip is stored as "<resourceId>.crystaltheme", the name zipFilePath() builds from
			// _currentThemeString.
			zipFile = createFileFromInputStream(zipStream, resourceId + ".crystaltheme");
		}
		catch (Exception e)
		{
		}
		finally
		{
			StreamUtils.closeInPutStreamIgnoringErrors(zipStream);
		}
		return zipFile;
	}
	
	/**
	 * Create a file from an input stream
	 * @param inputStream
	 * @param filename
	 */
	private File createFileFromInputStream(InputStream inputStream, String filename) 
	{
		File file = null;
		
		try 
		{
			FileOutputStream outputStream = context().openFileOutput(filename, Context.MODE_PRIVATE);

			try 
			{
				byte[] buffer = new byte[ZIP_FILE_BUFFER_LENGTH];
				
				// The loop stops on a read of 0 or -1. A stream that returns 0 before its end
				// truncates the copy.
				for (int length = inputStream.read(buffer); length > 0; length = inputStream.read(buffer)) 
				{
					outputStream.write(buffer, 0, length);
				}
			} 
			catch (IOException e) 
			{
				return file;
			} 
			finally 
			{
				StreamUtils.closeOutPutStreamIgnoringErrors(outputStream);
			}
			
			// openFileOutput writes into getFilesDir(), which is what themeRoot() returns, so this
			// File points at the copy just written.
			file = new File(themeRoot() + "/" + filename);
		} 
		catch (FileNotFoundException e) 
		{
			// the output file could not be opened, null is returned
		}
		
		return file;
	}
	
	
	/**
	 * Delete the old theme data
	 * @param theme
	 */
	private void deleteTheme(String theme)
	{
		File file = new File(themeFilePath(theme));
		if (file.exists())
		{
			if (DLog.isDebugLoggingEnabled())
				DLog.debug(TAG, "Old theme file exists so deleting " + theme);
			
			if (file.delete())
			{
				if (DLog.isDebugLoggingEnabled())
					DLog.debug(TAG, "Successfully deleted old theme file");
			}
			else if (DLog.isDebugLoggingEnabled())
			{
				DLog.debug(TAG, "Failed to delete theme file, this isn't fatal unless the device is powering the space shuttle and runs out of memory");
			}
		}
		else if (DLog.isDebugLoggingEnabled())
		{
			DLog.debug(TAG, "Old theme doesn't exist :S " + theme);
		}
		
		deleteThemeImages(theme);
		
		// Bitmaps from the old theme would otherwise still be returned for the same paths.
		_bitmapCache.clear();
	}
	
	/**
	 * Delete the theme images
	 * @param theme
	 */
	private void deleteThemeImages(String theme)
	{
		// Theme prefixes are compared by reference with "", so only the literal empty string is
		// skipped; an empty string built at runtime still goes on to list files.
		if ( ( theme != null ) && ( theme != "") )
		{
			File themeRoot = themeRoot();
			File[] files = themeRoot.listFiles();
			if (files != null)
			{
				for (File file : files)
				{
					// Cached images are stored as "<theme>_<path with slashes as underscores>", so
					// the first "_" token is the theme id. Any other file in the files directory
					// whose first token equals the theme is deleted too.
					String[] prefixCheck = file.getName().split(FILE_PREFIX_SEPERATOR);
					if ( ( prefixCheck.length > 0 ) && ( prefixCheck[ 0 ].compareTo(theme) == 0 ) )
					{		
						file.delete();
					}
				}
			}
		}
	}
	
	/**
	 * Return the containing folder name
	 * @return
	 */
	private String getContainingFolder()
	{
		if (_containingFolderName == null)
		{
			ZipFile zipFile = null;
			try
			{
				zipFile = new ZipFile(zipFilePath());
	
				// The first zip entry is taken to be the single top-level folder, including its
				// trailing "/". Every entry lookup prepends it, e.g. "MyTheme/" + "master" +
				// ".ctd". An empty zip throws NoSuchElementException here, which is not caught.
				_containingFolderName = zipFile.entries().nextElement().getName();
			}
			catch (IOException e)
			{
			}
			finally
			{
				if (zipFile != null)
				{
					try 
					{
						zipFile.close();
					} 
					catch (IOException e) 
					{
						if (DLog.isErrorLoggingEnabled())
							DLog.error(TAG, "Theming::getContainingFolder - Error closing zip file, continuing regardless", e);
					}
				}
			}
		}
		
		return _containingFolderName;
	}
	
	
	/**
	 * Returns a byte array for a file in the current zip file
	 * @param path
	 * @return
	 */
	private byte[] getZippedFileToByteArray(String path) 
	{	
		byte[] byteArray = null;
		
		// generate zip file path
		String containingFolder = getContainingFolder();
		String zipPath = containingFolder + path;
		
		ZipFile zipFile = null;
		
		try 
		{
			
			zipFile = new ZipFile(zipFilePath());
			ZipEntry entry = zipFile.getEntry(zipPath);			

			byteArray = StreamUtils.inputStreamToByteArray(zipFile.getInputStream(entry));
		}
		catch (Exception e) 
		{
			if (DLog.isErrorLoggingEnabled())
				DLog.error(TAG, "getZippedFileToByteArray( " + path + " ) error unzipping file with entry name " + zipPath, e);
		} 
		finally
		{
			if (zipFile != null)
			{
				try 
				{
					zipFile.close();
				} 
				catch (IOException e) 
				{
					if (DLog.isErrorLoggingEnabled())
						DLog.error(TAG, "Theming::getZippedFileToByteArray, Error closing zip file, continuing regardless", e);
				}
			}
		}
		
		if ((byteArray == null) && (DLog.isInfoLoggingEnabled()))
		{
			DLog.info(TAG, "getZippedFileToByteArray returning null data for path " + path);
		}
		
		return byteArray;
	}	
	
	/**
	 * Does the image exist at path
	 * @param path
	 * @return
	 */
	private String imageExists( String path )
	{
		String imagePath = null;
		
		Reference<String> plainPath = new Reference<String>();
		Reference<String> retinaPath = new Reference<String>();
		
		imagePaths( path, plainPath, retinaPath );

		//check for the retina image first
		imagePath = retinaPath.data();
		// The retina file is preferred. Only when it is missing does the plain file get used, and
		// null means neither has been extracted yet.
		File file = new File(absoluteImagePath(imagePath));
		if (file.exists()==false)
		{
			file = new File(absoluteImagePath(plainPath.data()));
			if (file.exists()==false)
			{
				imagePath = null;
			}
			else
			{
				imagePath = plainPath.data();
			}
		}
		
		return imagePath;
	}
	
	/**
	 * Take a plain path
	 * and return you a retina path.
	 * @param path -> name_of_image.png
	 * @return name_of_image@2x.png
	 */
	private String imagePathWith2xExtension( String path )
	{
		String result = path;

		boolean isAlreadyRetinaPath = path.contains( "@2x" );
		if ( isAlreadyRetinaPath == false )
		{
			String[] components = path.split( "\\." );

			StringBuilder spacedString = new StringBuilder();
			if ( components.length > 1 )
			{
				spacedString.append( components[ 0 ] );
				spacedString.append( "@2x" );
				spacedString.append( "." );
				spacedString.append( components[ 1 ] );
			}
			else
			{
				spacedString.append( components[ 0 ] );
				spacedString.append( "@2x" );
			}

			result = spacedString.toString();
		}

		return result;
	}

	private void imagePaths( String path, Reference<String> plainPath, Reference<String> retinaPath )
	{
		if ( path.contains( "@2x" ) )
		{
			retinaPath.setData( path );
			// Every "@2x" is removed, not just the suffix, to get the plain name.
			plainPath.setData( path.replace( "@2x", "" ) );
		}
		else
		{
			plainPath.setData( path );
			retinaPath.setData( imagePathWith2xExtension( path ) );
		}
	}

	/**
	 * Returns the shared instance of the theming engine 
	 * @return
	 */
	public static Theming instance()
	{
		return _instance;
	}
	
	/**
	 * Returns the shared instance of the theming engine.  Create it if it does
	 * not yet exist
	 * @return
	 */
	public static Theming instance(Context context)
	{
		// Each call with a context replaces the stored weak context. There is no synchronization,
		// so concurrent first calls may create two instances.
		if (_instance == null)
		{
			_instance = new Theming(context);
		}
		else
		{
			_instance.setContext(context);
		}
		return _instance;
	}
	
	/**
	 * Get an image stored at path
	 * @param path
	 * @return
	 */
	private Bitmap openImage(String path) 
	{	
		return BitmapFactory.decodeFile(absoluteImagePath(path));
	}
	
	
	/**
	 * Resize and save image at path, returns the resized image
	 * @param path
	 */
	private Bitmap resizeZippedImageAndSave(String path, boolean scaleForDevice)
	{
		Bitmap bitmap = null;
		
		try
		{
			if (DLog.isDebugLoggingEnabled())
				DLog.debug("dalvikvm", "Available memory before unzipping " + path + " is " + getMemory() + " bytes");
			
			if (DLog.isInfoLoggingEnabled())
				DLog.info(TAG, "Calling getZippedFileToByteArray with name " + path);
			
			byte[] dataArray = getZippedFileToByteArray(path);
			
			if (DLog.isDebugLoggingEnabled())
				DLog.debug("dalvikvm", "length of bitmap data for file " + path + " is " + dataArray.length);
			
			if (DLog.isDebugLoggingEnabled())
				DLog.debug("dalvikvm", "Available memory after unzipping " + path + " is " + getMemory() + " bytes");
			
			// A null entry makes dataArray null, and .length then throws. The catch at the bottom
			// turns that into a null bitmap.
			bitmap = BitmapFactory.decodeByteArray(dataArray, 0, dataArray.length);
			
			if (DLog.isDebugLoggingEnabled())
				DLog.debug("dalvikvm", "Available memory after converting " + path + " to bitmap is " + getMemory() + " bytes");
			
			boolean isRetina = path.contains( "@2x" );
			
			if (scaleForDevice)
			{
				bitmap = ImageUtils.resizeBitmapForDisplay(context(), bitmap, isRetina);
				
				if (DLog.isDebugLoggingEnabled())
					DLog.debug("dalvikvm", "Available memory after resizing " + path + " is " + getMemory() + " bytes");
			}
			
			if (DLog.isDebugLoggingEnabled())
				DLog.debug("dalvikvm", "Image size for " + path + " is w = " + bitmap.getWidth() + " h = " + bitmap.getHeight());
			
			// The saved PNG holds the resized image, so later loads from disk skip scaling
			// whatever scaleForDevice is passed then.
			path = absoluteImagePath(path);
			ImageUtils.saveBitmapAsPNG(bitmap, path);
		}
		catch (Exception e) 
		{
			if (DLog.isErrorLoggingEnabled())
				DLog.error(TAG, "Error unzipping image with name " + path, e);
		}
		
		if ( (bitmap == null) && (DLog.isDebugLoggingEnabled()) )
		{
			DLog.debug(TAG, "Returning null bitmap from resizeZippedImageAndSave with path " + path);
		}
			
		return bitmap;
	}
	
	/**
	 * Set the application context
	 * @param context
	 */
	private void setContext(Context context)
	{
		_contextReference = new WeakReference<Context>(context);
	}
	
	/**
	 * Set the master theme description info
	 */
	private void setMasterThemeDescription() throws IOException
	{
		if (_masterDescription == null)
		{
			try
			{
				// The master description is loaded once per theme and passed to every skin
				// parse. A memory warning keeps it; unzipping a theme clears it.
				_masterDescription = MasterThemeDescription.fromJSON(getZippedTheme(MASTER_CTD_FILE));
			}
			catch (Exception e) 
			{
				throw new IOException("Error reading master file at " + MASTER_CTD_FILE);
			}
		}
	}
	
	/**
	 * Returns the path to the theme file
	 * @param theme
	 * @return
	 */
	private String themeFilePath(String theme)
	{
		return themeRoot().getAbsolutePath() + "/" + theme + ".crystaltheme";
	}
	
	/**
	 * Returns the root path to the theme 
	 * @return
	 */
	private File themeRoot()
	{
		return context().getFilesDir(); 
	}
	
	/**
	 * Returns the path to the current zip file
	 * @return
	 */
	private String zipFilePath()
	{
		return themeRoot().getAbsolutePath() + "/" + _currentThemeString + ".crystaltheme";
	}
	
	/**
	 * Get an bitmap-backed view representing a busy indicator spinner
	 * @param context
	 * @return
	 */
	public BusyView getBusyView(Context context)
	{
		Bitmap spinnerBitmap = imageAtPath( "images/ipad_specific/spinner.png", true );
		return new BusyView( context, spinnerBitmap );
	}
	
	public long getMemory()
	{
		return Runtime.getRuntime().freeMemory()		;
	}
	
	/**
	 * Returns a skin description
	 * @param skin
	 */
	public ThemeDescription getSkinDescription(String skin) throws IOException
	{
		assert(_currentThemeString != null);
		
		ThemeDescription skinDescription = null;
		
		// With no current theme this returns null instead of throwing, as long as assertions are
		// disabled.
		if (_currentThemeString != null)
		{
			setMasterThemeDescription();
		
			// Descriptions are soft-referenced, so the GC may drop them under memory pressure and
			// they are then parsed again from the zip.
			SoftReference<ThemeDescription> description = _skinDescriptionCache.get(skin);
			if (description != null)
			{
				skinDescription = description.get();
				if (skinDescription != null)
				{
					return skinDescription;
				}
			}
			
			String jsonString = getZippedTheme(skin);
			if (jsonString != null)
			{
				if (DLog.isDebugLoggingEnabled())
					DLog.debug(TAG, "Reading in ctd file " + skin);
				
				skinDescription = ThemeDescription.fromJSON(skin, jsonString, _masterDescription);
				
				if ((skinDescription == null) && (DLog.isErrorLoggingEnabled()))
				{
					DLog.error(TAG, "Error opening skin " + skin + " with JSON " + jsonString);
				}
				
				// A failed parse still caches a null reference. description.get() is then null, so
				// the next call retries the parse.
				_skinDescriptionCache.put(skin, new SoftReference<ThemeDescription>(skinDescription));
			}
		}
		
		return skinDescription;
	}	
	
	/**
	 * Returns a zipped file in string form
	 * @param path path within zipped container with path to extract 
	 * @return
	 */
	protected String getZippedTheme( String path ) 
	{	
		String string = null;
		
		// generate zip file path
		String containingFolder = getContainingFolder();
		String zipPath = containingFolder + path + "." + CTD_EXTENSION;
		
		ZipFile zipFile = null;
		
		try 
		{
			zipFile = new ZipFile(zipFilePath());
			ZipEntry entry = zipFile.getEntry(zipPath);

			string = StreamUtils.inputStreamToString(zipFile.getInputStream(entry));
		}
		catch (Exception e) 
		{
			if (DLog.isErrorLoggingEnabled())
				DLog.error(TAG, "Theming::getZippedTheme, error unzipping file " + path + " with zip entry " + zipPath, e);
		} 
		finally
		{
			if (zipFile != null)
			{
				try
				{
					zipFile.close();
				}
				catch (IOException e)
				{
					if (DLog.isErrorLoggingEnabled())
						DLog.error(TAG, "Theming::getZippedTheme - error closing zip file, carrying on regardless", e);
				}
			}
		}
		
		return string;
	}	
	
	
	/**
	 * Get an image for path and cache it
	 * @param path
	 * @return
	 */
	public Bitmap imageAtPath(String path)
	{
		return imageAtPath(path, true);
	}
	
	/**
	 * Get an image for path and cache it
	 * @param path
	 * @return
	 */
	public Bitmap imageAtPath(String path, boolean scaleForDevice)
	{
		Bitmap bitmap = null;
		
		Reference<String> plainPath = new Reference<String>();
		Reference<String> retinaPath = new Reference<String>();
		
		imagePaths( path, plainPath, retinaPath );
		
		// The retina key is checked first. Line 779 caches under the path as passed in, so a plain
		// request that was filled from a retina file is found only under the plain key.
		SoftReference<Bitmap> reference = _bitmapCache.get(retinaPath.data());
		
		if (reference == null )
		{
			reference = _bitmapCache.get(plainPath.data());
		}
		
		if (reference != null)
		{
			bitmap = reference.get();
		}
		
		if (bitmap == null)
		{
			// Unzipped images are saved to disk after first use. A later miss in the soft cache
			// reads the saved PNG instead of unzipping again.
			String existingPath = imageExists(path);
			
			if (existingPath == null)
			{
				if (DLog.isDebugLoggingEnabled())
					DLog.debug(TAG, "Searching for image in resource");
	
				// The @2x image is tried first and the plain image is the fallback. Either one is
				// saved under its own name, so imageExists finds it next time.
				bitmap = resizeZippedImageAndSave( retinaPath.data(), scaleForDevice );
	
				if ( bitmap == null )
				{
					if (DLog.isInfoLoggingEnabled())
						DLog.info(TAG, "failed in resource with double resolution image " + path );
	
					bitmap = resizeZippedImageAndSave( plainPath.data(), scaleForDevice );
				}
			}
			else
			{
				if (DLog.isInfoLoggingEnabled())
					DLog.info(TAG, "opening image " + existingPath);
				
				bitmap = openImage(existingPath);
			}
			
			if (bitmap != null)
			{
				_bitmapCache.put(path, new SoftReference<Bitmap>(bitmap));
			}
			else if (DLog.isInfoLoggingEnabled())
			{
				DLog.info(TAG, "Returning null bitmap from imageAtPath");
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Determine if the current theme is an origin theme
	 * @return
	 */
	public boolean isCurrentThemeAnOriginTheme()
	{
		boolean isOrigin = false;
		
		try
		{
			// A theme is treated as an origin theme exactly when it contains group_footer.ctd and
			// that file parses.
			ThemeDescription groupFooter = getSkinDescription("group_footer");
			
			isOrigin = groupFooter != null;
		}
		catch (IOException e)
		{
			if (DLog.isDebugLoggingEnabled())
				DLog.debug(TAG, "Theming::isCurrentThemeAnOriginTheme error", e);
		}
		
		return isOrigin;
	}
	
	/**
	 * Return the master theme description instance
	 * @return
	 */
	public MasterThemeDescription masterTheme() throws IOException
	{
		setMasterThemeDescription();
	
		return _masterDescription;	
	}
	
	public void receivedMemoryWarning()
	{
		if (DLog.isDebugLoggingEnabled())
			DLog.debug(TAG, "Received memory warning. Memory available is " + getMemory() + " bytes");
		
		// Both caches are dropped. The master description and the caps string are kept.
		_bitmapCache.clear();
		_skinDescriptionCache.clear();
		
		if (DLog.isDebugLoggingEnabled())
			DLog.debug(TAG, "Received memory warning. Cleared theme cache. Memory available is " + getMemory() + " bytes");
	}
	
	/**
	 * Start using the theme identified by theme
	 * @param theme The name of the raw theme resource to use
	 */
	public int setCurrentThemeFromResource(String theme, String packageName, Context context)
	{
		if (DLog.isDebugLoggingEnabled())
			DLog.debug(TAG, "Attempting to open theme file " + packageName + "." + theme);
		
		int resource = context.getResources().getIdentifier(theme, "raw", packageName);

		if (DLog.isDebugLoggingEnabled())
			DLog.debug("PrivateSession", "PrivateSession::init, reading theme file " + theme + " found id is " + resource);
		
		String newVersion = theme + ":" + resource;
		
		String oldVersion = null;
		try
		{
			oldVersion = FileUtils.readFromFile(themeRoot().getAbsolutePath() + "/themeversion");
		}
		catch (IOException e)
		{
			if (DLog.isErrorLoggingEnabled())
				DLog.error(TAG, "Error opening theme version file. Continuing like there is no theme version file");
		}
		
		boolean noPreviousCopy = oldVersion == null;
		if (!noPreviousCopy)
		{
			oldVersion = oldVersion.trim();
		}
		
		// A missing version file is not "different": that path unzips without deleting anything,
		// because there is no old resource id to clean up.
		boolean areVersionsDifferent = !noPreviousCopy && (oldVersion.compareTo(newVersion) != 0);
	
		if (!noPreviousCopy && !areVersionsDifferent)
		{
			if (DLog.isDebugLoggingEnabled())
				DLog.debug(TAG, "Theme already exist");
			
			// The theme is identified by its resource id in string form. zipFilePath() and
			// absoluteImagePath() depend on _currentThemeString matching the file written by
			// copyZipResourceToFile.
			_currentTheme = resource;
			_currentThemeString = "" + _currentTheme;
		}
		else
		{
			if (DLog.isErrorLoggingEnabled())
				DLog.error(TAG, "Need to unzip theme");
			
			if (areVersionsDifferent)
			{
				//delete old theme
				deleteTheme(new Integer(oldVersion.split(":")[1]).toString());
			}
			
			//create theme version file
			try
			{
				// The new version is written before the copy; a failed copy removes it again, so
				// the next call unzips once more.
				FileUtils.overWriteFile(themeRoot().getAbsolutePath() + "/themeversion", newVersion);
			}
			catch (IOException e)
			{
				if (DLog.isErrorLoggingEnabled())
					DLog.error(TAG, "Error creating theme file with contents " + newVersion, e);
			}
			
			// What was read from the previous theme's zip is dropped.
			_containingFolderName = null;
			_masterDescription = null;
			_skinDescriptionCache.clear();
			_themeCapsCache = null;
			
			File file = copyZipResourceToFile(resource);
			if (file != null)
			{
				if (DLog.isErrorLoggingEnabled())
					DLog.error(TAG, "Unzipped theme with id " + resource);
				
				_currentTheme = resource;
				_currentThemeString = "" + _currentTheme;
			}
			else
			{
				if (DLog.isErrorLoggingEnabled())
					DLog.error(TAG, "Error copying zip theme from resource with id " + resource);
				
				new File(themeRoot().getAbsolutePath() + "/themeversion").delete();
				_currentTheme = NO_THEME;
				_currentThemeString = null;
			}
		}
		
		return _currentTheme;
	}
	
	/**
	 * Start using the theme identified by themeName on a background thread
	 * @param themeName The name of the raw theme resource to use
	 * @param context context used to access the package resources
	 */
	public void setCurrentThemeFromResourceInBackground(final String themeName, final String packageName, final Context context, final ThemingDelegate delegate)
	{
		Runnable backgroundThread = new Runnable()
		{
			@Override
			public void run() 
			{
				// This runs on a new low-priority thread that shares the unsynchronized caches and
				// fields with the caller. The delegate is called on that thread, with NO_THEME on
				// failure.
				int resource = setCurrentThemeFromResource( themeName, packageName, context );
				if (delegate != null)
				{
					delegate.ThemeUnzipped(resource);
				}
			}
		}; 
		
		Thread thread = new Thread( backgroundThread );
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	/**
	 * Setting a theme from a url is not supported, this always returns false
	 * @param url The url of the theme
	 */
	public boolean setCurrentThemeFromUrl(String url)
	{
		return false;
	}
	
	/**
	 * Returns a comma delimited string that
	 * 'caps' the current theme i.e. this lists
	 * the theme functionality with is present
	 * in the current theme
	 */
	public String themeCapsString()
	{
		String caps = null;
		
		if ( _themeCapsCache != null )
		{
			caps = _themeCapsCache;
		}
		else
		{
			StringBuilder spacedString = new StringBuilder();
			try
			{
				// supports the two line switch picture form
				ThemeDescription formSwitchPictureTwoLine = getSkinDescription("form_switchpicturetwoline");
				if (formSwitchPictureTwoLine != null)
					spacedString.append( "form_switchpicturetwoline," );
				
				ThemeDescription globalNavLandscapeSkinDescription = getSkinDescription(SKIN_THEME_NAVIGATION_CONTROLLER_SKIN_DESCRIPTION_FILE_LANDSCAPE);
				ThemeDescription globalNavPortraitSkinDescription = getSkinDescription(SKIN_THEME_NAVIGATION_CONTROLLER_SKIN_DESCRIPTION_FILE_PORTRAIT);
	
				ThemeDescriptionItem giftingTabLandscape = ( globalNavLandscapeSkinDescription != null ? globalNavLandscapeSkinDescription.get( "giftingtab" ) : null );
				ThemeDescriptionItem giftingTabPortrait = ( globalNavPortraitSkinDescription != null ? globalNavPortraitSkinDescription.get( "giftingtab" ) : null );
				// does the theme support the gifting tab?
				if ( giftingTabLandscape != null || giftingTabPortrait != null )
					spacedString.append( "giftingtab," );
				
				ThemeDescriptionItem challengesTabLandscape = ( globalNavLandscapeSkinDescription != null ? globalNavLandscapeSkinDescription.get( "challengestab" ) : null );
				ThemeDescriptionItem challengesTabPortrait = ( globalNavPortraitSkinDescription != null ? globalNavPortraitSkinDescription.get( "challengestab" ) : null );
				// does the theme support the challenges tab?
				if ( challengesTabLandscape != null || challengesTabPortrait != null )
					spacedString.append( "challengestab," );
				
				// does the theme support the native find-friends image (backing of image)
				ThemeDescription findFriendsImages = getSkinDescription( "find_friends_images" );
				if ( ( findFriendsImages != null ) && ( findFriendsImages.get( "contacts_find_friend" ) != null ) )
					spacedString.append( "findfriendsimages," );
				
				// is the theme an origin theme?
				if (isCurrentThemeAnOriginTheme() == true)
					spacedString.append( "groupfooterimage" + "," );
				
				
				// remove last comma
				int lastCommaLocation = spacedString.lastIndexOf(",");
				// Each capability adds a trailing comma, so only the final one is removed. With no
				// caps the result is "".
				if (lastCommaLocation > -1)
					spacedString.deleteCharAt( lastCommaLocation );
				
				caps = spacedString.toString();
				// The caps string is computed once per theme and is not cleared by deleteTheme
				// or a memory warning.
				_themeCapsCache = caps;
			}
			catch (IOException e)
			{
				if (DLog.isErrorLoggingEnabled())
					DLog.error(TAG, "Error reading the master description for the theme caps", e);
			}
		}
		
		return caps;
	}
}
