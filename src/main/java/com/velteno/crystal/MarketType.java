package com.velteno.crystal;

/** 
* This class is used for setting the market type string as required for URL fetch and post commands
* to function correctly. Extend to accomodate futher market providers.
*/
public enum MarketType {
    /**
     * toString gives the market identifier string used in fetch and post URLs, not the constant's
     * name.
     */
    AndroidMarket {
        public String toString() {
            return "android-market";
        }
    }
}
