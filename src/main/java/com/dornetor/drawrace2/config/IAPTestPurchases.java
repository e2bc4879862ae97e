/*
 * A single constant flag, set false, for using test in-app purchases.
 */
package com.dornetor.drawrace2.config;

public interface IAPTestPurchases {
	public static final boolean USE_TEST_PURCHASES = false;
}
