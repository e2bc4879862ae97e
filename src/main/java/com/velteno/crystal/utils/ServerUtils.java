package com.velteno.crystal.utils;

import com.velteno.crystal.build_settings.CrystalSettings;

/**
 * Server endpoints. Every request is built on CRYSTAL_SERVER (scheme, host and port), which the
 * system property "crystal.server" points elsewhere for a run. Analytics sits under the base path.
 */
public class ServerUtils {
	private static final String PROTOCOL = "https://";
	public static final String CRYSTAL_SERVER = System.getProperty("crystal.server", PROTOCOL + CrystalSettings.BASE_HOST_URL);
	public static final String CRYSTAL_BASE_URL = CRYSTAL_SERVER + "/crystal/";
	public static final String CRYSTAL_ANALYTICS = CRYSTAL_SERVER + "/crystal/analytics/";
}
