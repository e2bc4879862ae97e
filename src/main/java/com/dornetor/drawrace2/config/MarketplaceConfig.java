/*
 * Store feature switches; DrawRace2Purchase.isPayPerDownloadBuild returns the inverse of
 * USE_APP_RATER.
 */
package com.dornetor.drawrace2.config;

public interface MarketplaceConfig {
	public static final boolean USE_APP_RATER = true;

    public static final boolean USE_PAY_PER_DOWNLOAD = false;

    public static final boolean USE_INAPP_BILLING = true;
}
