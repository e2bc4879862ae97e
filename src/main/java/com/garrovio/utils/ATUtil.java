/*
 * Static helpers for a sharing library: a connectivity check, a per-app private preferences file,
 * optional toasts, URL encoding, rules for which services share images or skip the OExchange flow,
 * a multipart/form-data body builder, a reflection lookup of resource IDs, and the share URL
 * builder. buildUrl runs each item field through encodeUrl and reads app, publisher and Twitter
 * settings from Config. The only mutable state is the public showToasts flag.
 */
package com.garrovio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.garrovio.core.Config;
import com.garrovio.models.ATShareItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class ATUtil {
    private static final String TAG = "ATUtil";
    /**
     * Global switch read by showNotificationToast; setting it false silences every toast shown
     * through this class.
     */
    public static boolean showToasts = true;

    public static boolean isNetworkAvailable(Context context) {
    	ConnectivityManager cm = (ConnectivityManager) context
    		.getSystemService(Context.CONNECTIVITY_SERVICE);
        
    	NetworkInfo info = cm.getActiveNetworkInfo();
    	// getActiveNetworkInfo returns null when no network is active, so that case counts as
    	// offline.
    	return info != null && info.isConnected();
    }
    
    public static SharedPreferences getSharedPreference(Context ctx){
    	ApplicationInfo info =  ctx.getApplicationInfo();
        // A fixed suffix is appended to the package name, so each app gets its own preferences
        // file.
        String prefName = info.packageName + "addthispref";
        return ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }
    
    public static void showNotificationToast(CharSequence text, Context context){
    	if(showToasts){
    		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    	}
    }
    
    public static String encodeUrl(String urlString) {
		// Null and empty input both yield "", so query strings never contain "null". Example: "a
		// b&c" becomes "a+b%26c".
		if (urlString != null && !urlString.equalsIgnoreCase("")) {
			try {
				urlString = URLEncoder.encode(urlString, "utf-8");
			} catch (UnsupportedEncodingException e) {
				// If the encoding fails, the unencoded string is returned.
				e.printStackTrace();
			}
		} else {
			urlString = "";
		}
		return urlString;
	}
    
    public static Boolean doesSupportImageSharing(String serviceCode){
		Boolean result = false;
		if(serviceCode.equalsIgnoreCase("facebook") || serviceCode.equalsIgnoreCase("twitter") ||
				serviceCode.equalsIgnoreCase("mailto") || serviceCode.equalsIgnoreCase("tumblr")){
			result = true;
		}else{
			result = false;
		}
		return result;
	}
    
    public static Boolean isNonOExchange(String serviceCode) {
    	Boolean r = false;
		// Facebook and Twitter count only when Config enables their native login; mailto and
		// tumblr always count.
		if ((serviceCode.equalsIgnoreCase("facebook") && Config.configObject().shouldUseFacebookConnect())
		   	|| (serviceCode.equalsIgnoreCase("twitter") && Config.configObject().shouldUseTwitterOAuth())
		   	|| (serviceCode.equalsIgnoreCase("mailto")) || (serviceCode.equalsIgnoreCase("tumblr"))) {
				r = true;
		}
		return r;
	}
    
    
    /**
     * Writes the opening boundary, then one text part per map entry, then a single file part. The
     * caller must send the same boundary in its Content-Type header. With boundary "B" and params
     * {a=1}, the body starts "--B\r\nContent-Disposition: form-data;
     * name=\"a\"\r\n\r\n1\r\n--B\r\n".
     */
    public static byte[] generatePostBody(Map<String, String> params,String boundry,String dataKey,Object data) throws UnsupportedEncodingException, IOException {
    	final String ENCODING = "UTF-8";
		final String bodyString = "--" + boundry + "\r\n";
		// Each part ends with this delimiter, which also opens the next part, so the file part
		// needs no delimiter of its own.
		final String endLine = "\r\n--" + boundry + "\r\n";
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(bodyString.getBytes(ENCODING));
		for (Map.Entry<String, String> entry : params.entrySet()) {
			final String key = entry.getKey();
			final String value = entry.getValue();
			final String cd = "Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n";
			os.write(cd.getBytes(ENCODING));
			os.write(value.getBytes(ENCODING));
			os.write(endLine.getBytes(ENCODING));
		}
		
		final String cd = "Content-Disposition: form-data; name=\"" + dataKey + "\"; filename=\"image.jpg\"\r\n";
		final String ct = "Content-Type: image/png\r\n\r\n";
		os.write(cd.getBytes(ENCODING));
		os.write(ct.getBytes(ENCODING));
		// When data is null or of another type, the file part keeps its headers but has empty
		// content.
		if(data!=null){
			// Bitmaps are compressed straight into the stream as PNG; PNG ignores the quality
			// argument.
			if(data instanceof Bitmap){
				((Bitmap) data).compress(Bitmap.CompressFormat.PNG, 0, os);
			}else if(data instanceof byte[]){
				final byte[] imagedata = (byte[]) data ;
				os.write(imagedata);
			}
		}
		// The closing delimiter carries two trailing dashes.
		os.write(("\r\n--" + boundry + "--\r\n").getBytes(ENCODING));
		return os.toByteArray();
	}
    
    /**
     * Reads a static field of an R inner class. For example, className "drawable" and name "icon"
     * read R$drawable.icon. Returns 0 when the class or field is missing.
     */
    public static int getResourseIdByName(Context ctx,String className ,String name) {
    	int id=0;
    	try {
    		ApplicationInfo info =  ctx.getApplicationInfo();
			Class[] classes = Class.forName(info.packageName+".R").getClasses();
			Class desireClass = null;
			
			 for (int i = 0; i < classes.length; i++) {
				// Inner class names look like "pkg.R$drawable", so element 1 after splitting on
				// "$" is the simple name.
				if(classes[i].getName().split("\\$")[1].equals(className)){
					desireClass = classes[i];
					break;
				}
			 }
			
			// The field is static, so the object passed to getInt is ignored.
			if(desireClass!=null)
		        id = desireClass.getField(name).getInt(desireClass);
		        
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		
	    return id;
    }

	/**
	 * Example: appId "42" makes pco "drd-0.0.5,app-42"; a null or empty appId leaves "drd-0.0.5".
	 */
	public static String buildUrl(ATShareItem item, String serviceCode, boolean isOExchange) {
		String finalUrl = "http://api.garrovio.com/oexchange/0.8/forward/";
		String url = encodeUrl(item.getUrl());
		String title = encodeUrl(item.getTitle());
		String desc = encodeUrl(item.getDescription());
		String appId = Config.configObject().getAddThisAppId();
		String pco = "drd-0.0.5";
		if(appId != null && !appId.equalsIgnoreCase("")){
			pco += ",app-"+appId;
		}
		String pubId = "";
		// A publisher ID wins over a username; when both are null, no account parameter is added.
		if (Config.configObject().getAddThisPubId() != null) {
			pubId = "&pubid=" + Config.configObject().getAddThisPubId();
		} else if (Config.configObject().getAddThisUsername() != null) {
			pubId = "&username=" + Config.configObject().getAddThisUsername();
		}
		// OExchange requests go to forward/<service>/offer; Twitter sends text and via in place of
		// description.
		if (isOExchange) {
    	   if(serviceCode.equalsIgnoreCase("twitter")){
    		    finalUrl += serviceCode + "/offer?url=" + url + "&title=" + title +
				"&text=" +desc+"&via="+ Config.configObject().getTwitterViaText() +"&pco="+pco+pubId;
			}else{
				finalUrl += serviceCode + "/offer?url=" + url + "&title=" + title +
				"&description=" + desc+"&pco="+pco + pubId;
			}
		} else {
			// Other services use the shared endpoint in place of the forward base.
			finalUrl = "http://api.garrovio.com/oexchange/0.8/shared/";
			finalUrl += serviceCode + "?url=" + url + "&title=" + title +
						"&description=" + desc+"&pco="+pco + pubId;
		}
		Log.i(TAG,"url = "+finalUrl);
		return finalUrl;
	}

}
