/*
 * Release flags: inherits BUILD_NUMBER and adds a switch, set off, for displaying it.
 */
package com.dornetor.drawrace2.config;

public interface ReleaseConfig extends BuildNumber {
	public static final boolean SHOW_BUILD_NUMBER = false;

}
