/*
 * A single constant flag, set false, that switches logging on or off.
 */
package com.dornetor.drawrace2.config;

public interface LogConfig {
	public static final boolean ENABLE_LOGGING = false;
}
