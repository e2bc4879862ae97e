/*
 * Reads the purchase nonce from the server response; -1 when absent or not numeric.
 */
package com.velteno.crystal.serverdata;

public class PurchaseNonceData extends AbstractServerData {
	public PurchaseNonceData(String url) {
		super();
		_type = AbstractServerDataType.PurchaseNonce;
		setUrl(url);			
	}

	public long getNonce() {
        return _mainDataDictionary.optLong("nonce", -1);
	}
}
