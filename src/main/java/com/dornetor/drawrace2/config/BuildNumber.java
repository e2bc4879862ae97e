/*
 * Holds the integer build number that Localizator appends to its version extra-info string.
 */
package com.dornetor.drawrace2.config;

public interface BuildNumber {
	public static final int BUILD_NUMBER = 17;
}
