/*
 * Callbacks through which ResponseHandler launches the market buy page and reports each stage of a
 * purchase to the buying screen.
 */
package com.velteno.crystal.market;

import android.app.PendingIntent;
import android.content.Intent;

public interface PurchaseDelegate {

	public void startBuyActivity(PendingIntent pendingIntent, Intent intent);
	
	public void purchaseSuccessful();
	public void purchaseCancelled();
	public void purchaseFailed(MarketNotificationService.ResponseCode responseCode);
	
	public void purchaseComplete();
	public void serverError();
	
}
