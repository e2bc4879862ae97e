/*
 * Posts a device token to the given URL as raw UTF-8 bytes at the AppConfiguration priority. The
 * constructor stores the token twice: as bytes in _postData and as "token" in a JSON object.
 * getPostData returns the cached bytes or rebuilds them from the JSON copy. With a null token the
 * constructor sets neither field.
 */
package com.velteno.crystal.serverdata;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceToken extends AbstractServerData {
	public DeviceToken(String url, String token) {
		super();
		setUrl(url);
		_type = AbstractServerDataType.DeviceToken;
		_fetchPriority = FetchPriority.AppConfiguration;
		if (token != null) {
			byte[] data = null;
			try {
				data = token.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			_postData = data;
			_mainDataDictionary = new JSONObject();
			try {
				_mainDataDictionary.put("token", token);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean shouldPost() {
		return true;
	}
	
	@Override
	public byte[] getPostData() {
		byte[] postData = null;
		// Cached bytes win. Otherwise the token is re-encoded and cached. optString returns "" for
		// a missing key, so that case yields an empty array rather than null.
		if (_postData != null) {
			postData = _postData;
		} else if (_mainDataDictionary != null){
			String tokenStr = _mainDataDictionary.optString("token");
			if (tokenStr != null) {
				try {
					postData = tokenStr.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				_postData = postData;
			}
		}
		return postData;
	}
}
