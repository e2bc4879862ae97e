/*
 * Resolves text keys to Android string resources, with a static cache, and offers byte-array
 * variants that decode the key as UTF-8 and return the text as UTF-8 bytes. init must run before
 * any lookup, because it sets the Resources, package name and charset that getString and the byte
 * conversions rely on. The byte-array methods decode the key, call getString(String) and re-encode
 * the result. The version methods read the package from DrawRace2Native.appContext rather than
 * from the context given to init.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.dornetor.drawrace2.DrawRace2Native;
import com.dornetor.drawrace2.config.BuildNumber;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class Localizator {
	
	private static final String TAG = "Localizator";
	
	private static String packageName;
	private static Resources resources;
	private static Charset charset;
	/**
	 * Maps each raw key to its resolved text; only keys that matched a resource are stored, so a
	 * missing key is looked up again on every call.
	 */
	private static Map<String, String> values = new HashMap<String, String>();
	
    public static void init(Context context) {
        resources = context.getResources();
        packageName = context.getPackageName();
        charset = Charset.forName("UTF-8"); 
    }
    
    /**
     * Upper-cases the key and turns every character outside A-Z and 0-9 into '_', e.g.
     * "menu.play-1" becomes "MENU_PLAY_1", which is the resource name searched for.
     */
    private static String getId(String key) {
    	key = key.toUpperCase();
    	String result = "";
    	for (int i=0; i<key.toCharArray().length; i++) {
    		char atom = key.toCharArray()[i];
        	if (!((atom >= 'A' && atom <= 'Z') || (atom >= '0' && atom <= '9')))
        		atom = '_';
        	result += atom;
    	}
        return result;
    }
    
    private static byte[] toByteArray(String str) {
    	if(str != null) { 
	        try {
	        	return str.getBytes(charset.name());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    	}
		return null;
    }
    
    /**
     * Returns null both for a null key and when no resource matches (getIdentifier gives 0);
     * otherwise returns the cached or newly resolved text.
     */
    public static String getString(String key) {
    	String result;
    	if(key != null) {
	    	if ((result = values.get(key)) == null) {
		        int id = resources.getIdentifier(getId(key), "string", packageName);
		        if (id != 0) {
		        	result = resources.getString(id);
		        	if (result == null) {
		        		result = ""; // returning empty string instead of null
		        	}
		        	values.put(key, result);
		        }
	    	}
    	} else {
    		result = null;
    	}
    	return result;
    }
    
    /**
     * Decodes the first len bytes as the key; when no resource matches, the null text passes
     * through toByteArray and the caller gets null.
     */
    public static byte[] getString(byte[] keyChars, int len) {
    	try {
			String str = new String(keyChars, 0, len, charset.name());
			return toByteArray(getString(str));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	return null;
    }
    
    /**
     * Uses the same lookup as getString, so a successful check also fills the cache.
     */
    public static boolean hasString(byte[] keyChars, int len) {
    	try {
			String str = new String(keyChars, 0, len, charset.name());
			return getString(str) != null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	return false;
    }
    
    /**
     * Returns null when the package manager cannot find the package.
     */
    static String getVersionString() {
		String versionName = null;
		try {
			String packageName = DrawRace2Native.appContext.getPackageName();
			versionName = DrawRace2Native.appContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	return versionName;
    }
    
    public static byte[] getVersion() {
    	String versionName = getVersionString();
    	return toByteArray(versionName);
    }
    
    /**
     * The package name needs at least three characters, because substring starts at length minus
     * 3.
     */
    public static byte[] getVersionExtraInfo() {
    	Context appContext = DrawRace2Native.appContext;
    	String packageName = appContext.getApplicationContext().getPackageName();
    	
    	// take the last 3 characters of the upper-cased package name
    	packageName = packageName.toUpperCase();
    	packageName = packageName.substring(packageName.length() - 3);

        // Example: a package ending in ".xyz" with BUILD_NUMBER 17 gives "XYZ.17".
        String extraInfo = packageName+"."+Integer.toString(BuildNumber.BUILD_NUMBER);
        return toByteArray(extraInfo);
    }
}
