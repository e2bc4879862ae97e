package com.garrovio.core;

/**
 * Settings of the sharing helpers, set by the game at start.
 */
public class Config {
	/**
	 * Created on first use. configObject() is synchronized, so two threads get the same instance.
	 */
	private static Config configObject;

	/**
	 * Fields stay false or null until a setter is called.
	 */
	private boolean shouldUseFacebookConnect;
	private boolean shouldUseTwitterOAuth;
	private String facebookAppId;
	private String addThisAppId;
	private String addThisPubId;
	private String addThisUsername;
	private String twitterViaText;

	public static synchronized Config configObject() {
		if (configObject == null)
			configObject = new Config();
		return configObject;
	}

	public boolean shouldUseFacebookConnect() {
		return shouldUseFacebookConnect;
	}

	public void setShouldUseFacebookConnect(boolean use) {
		shouldUseFacebookConnect = use;
	}

	public boolean shouldUseTwitterOAuth() {
		return shouldUseTwitterOAuth;
	}

	public void setFacebookAppId(String appId) {
		facebookAppId = appId;
	}

	public String getAddThisAppId() {
		return addThisAppId;
	}

	public String getAddThisPubId() {
		return addThisPubId;
	}

	public void setAddThisPubId(String pubId) {
		addThisPubId = pubId;
	}

	public String getAddThisUsername() {
		return addThisUsername;
	}

	public String getTwitterViaText() {
		return twitterViaText;
	}
}
