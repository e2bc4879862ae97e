/*
 * Turns byte arrays into hex or per-byte character strings, and hashes strings with MD5 into
 * lowercase hex by passing the digest through byteArrayToHexString. Null input gives null.
 */
package com.velteno.crystal.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {
	public static final int STRINGS_EQUAL = 0;
	private static final String TAG = "Crystal-StringUtils";
	
	public static String byteArrayToHexString(byte[] byteArray) 
	{
		if (byteArray == null)
		{
			return null;
		}
		
		StringBuffer hexString = new StringBuffer(byteArray.length);
		String s;
		
		for (int i = 0; i < byteArray.length; i ++)
		{
			// Masking with 0xFF maps a negative byte into 0..255, so -1 gives "ff". A value below
			// 16 gives one digit and gets a leading '0', so 10 becomes "0a".
			s = Integer.toHexString(0xFF & byteArray[i]);
			
			if (s.length() == 1)
			{
				hexString.append('0');
			}
			
			hexString.append(s);
		}
		
		return hexString.toString();
	}

	public static String byteArrayToString(byte []byteArray) {
		if (byteArray == null)
		{
			return null;
		}
		else
		{
			String string = new String();
			for (byte b : byteArray)
			{
				// Each byte becomes the char with the same unsigned value, so -1 becomes U+00FF;
				// no charset decoding takes place.
				string += (char)(b & 0xFF);
			}
			return string;
		}
	}
	
	public static String hexHashForString(String string)
	{
		MessageDigest md;
		
		if (string != null) {
			try 
			{
				byte[] bytes = string.getBytes("UTF-8");
				md = MessageDigest.getInstance("MD5");
				
				byte[] digest = md.digest(bytes);
				string = StringUtils.byteArrayToHexString(digest);
				// The 16-byte digest gives 32 hex characters. A missing encoding or algorithm is
				// logged and the method falls through to null.
				return string.toLowerCase();
			} catch (UnsupportedEncodingException e) {
				if (DLog.isErrorLoggingEnabled())
				{
					DLog.error(TAG, "UTF-8 is missing!", e);
				}
			} catch (NoSuchAlgorithmException e) {
				if (DLog.isErrorLoggingEnabled())
				{
					DLog.error(TAG, "MD5 is missing!", e);
				}
			}
		}
		return null;
	}
	
	public static boolean isNullOrEmpty(String string)
	{
		return ((string == null) || (string.length() == 0));
	}
}
