package com.velteno.crystal.utils;

/**
 * Server endpoints. Analytics sits under the base path.
 */
public class ServerUtils {
	private static final String PROTOCOL = "https://";
	public static final String CRYSTAL_BASE_URL = PROTOCOL + "backend-host.example/crystal/";
	public static final String CRYSTAL_ANALYTICS = PROTOCOL + "backend-host.example/crystal/analytics/";
}
