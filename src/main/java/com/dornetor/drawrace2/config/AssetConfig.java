/*
 * Two constant boolean switches for how assets are obtained and bundled.
 */
package com.dornetor.drawrace2.config;

public interface AssetConfig {
	public static final boolean USE_ANDROID_DOWNLOAD_CLIENT = true;
	public static final boolean BUNDLE_ALL_RESOURCES = false;
}
