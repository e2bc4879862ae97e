package com.velteno.crystal.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the store's billing broadcasts to MarketNotificationService, which does the work.
 */
public class MarketNotificationReceiver extends BroadcastReceiver {

	/**
	 * The store's notification broadcast; it carries only a notification id, so it is turned into
	 * a request for the purchase details.
	 */
	private static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Intent service = new Intent(context, MarketNotificationService.class);
		if (ACTION_NOTIFY.equals(action)) {
			service.setAction(MarketNotificationService.ACTION_GET_PURCHASE_INFORMATION);
		} else if (MarketNotificationService.ACTION_RESPONSE_CODE.equals(action)
				|| MarketNotificationService.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			service.setAction(action);
		} else {
			// Any other action starts no service.
			return;
		}
		// The extras keep their names: notification_id, request_id, response_code and the signed data.
		service.putExtras(intent);
		context.startService(service);
	}
}
