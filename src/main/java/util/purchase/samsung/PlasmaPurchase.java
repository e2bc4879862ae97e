/*
 * Wraps the Samsung Plasma in-app billing library for two unlockable items. Startup is a chain:
 * requestItemInformation asks for the item list, its callback calls requestPurchasedItems, and
 * that callback records already-owned items and moves to STATE_READY. Requests are posted to the
 * UI thread, while the callbacks report results to DrawRace2Purchase through purchasedItem and its
 * static owned-item set.
 */
package util.purchase.samsung;

import android.app.Activity;
import android.util.Log;

import com.dornetor.drawrace2.DrawRace2Activity;
import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchaseTicket;
import com.samsungapps.plasma.PurchasedItemInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import util.googleiap.DrawRace2Purchase;

public class PlasmaPurchase implements PlasmaListener {
	private static final String TAG = "DR2 - IAP-Plasma";
	private static final int STATE_GET_ITEMS = 1;
	private static final int STATE_GET_PURCHASES = 2;
	private static final int STATE_READY = 3;
	private static final int STATE_PURCHASING = 4;

	private Activity activity;
	private Plasma plasma;
	/**
	 * Current phase. The list callbacks move on to the next phase only if this still holds the
	 * phase they expect.
	 */
	private int state;
	/**
	 * Sequence number passed with each request. It is incremented inside the UI-thread runnables.
	 */
	private int transactionId;

	/**
	 * Maps item name to store item id; itemNames holds the reverse. Both are static, so every
	 * instance shares them, and each constructor puts the same entries again.
	 */
	public static Map<String, String> itemIds = new HashMap<String, String>();
	public static Map<String, String> itemNames = new HashMap<String, String>();

	private static final String ITEM_GROUP_ID = "100000029068";
	private static final String ITEM_TRACKS_AND_CARS = "000000053413";
	private static final String ITEM_SUPERCAR = "000000053412";

	public PlasmaPurchase(Activity act) {
		activity = act;
		plasma = new Plasma(ITEM_GROUP_ID, activity);
		plasma.setPlasmaListener(this);
		boolean setDeveloperFlag = false;
		Log.i("drawrace2", "Using Samsung Plasma IAP library" + (setDeveloperFlag ? "; developer flag is set" : ""));

		if (setDeveloperFlag) {
			plasma.setDeveloperFlag(1);
		}

		// Fill up the hashmaps.
		String PACKAGE = "com.velteno.drawrace2.android.row";
		String ITEM_NAME_BONUS = PACKAGE + ".get_supercar";
		String ITEM_NAME_UNLOCK_ALL = PACKAGE + ".unlock_all_tracks_and_cars";

		// Each item is registered in both directions, so a store id returned by a callback can be
		// turned back into the name the rest of the game uses.
		PlasmaPurchase.itemIds.put(ITEM_NAME_BONUS, ITEM_SUPERCAR);
		PlasmaPurchase.itemNames.put(ITEM_SUPERCAR, ITEM_NAME_BONUS);
		PlasmaPurchase.itemIds.put(ITEM_NAME_UNLOCK_ALL, ITEM_TRACKS_AND_CARS);
		PlasmaPurchase.itemNames.put(ITEM_TRACKS_AND_CARS, ITEM_NAME_UNLOCK_ALL);
	}

	public void requestItemInformation() {
		// Skipping the call while already in this phase keeps repeated calls from sending
		// duplicate list requests.
		if (state != STATE_GET_ITEMS) {
			state = STATE_GET_ITEMS;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					plasma.requestItemInformationList(transactionId++, 1, 10);
				}
			});
		}
	}

	public void requestPurchasedItems() {
		if (state != STATE_GET_PURCHASES) {
			state = STATE_GET_PURCHASES;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					plasma.requestPurchasedItemInformationList(transactionId++, 1, 10);
				}
			});
		}
	}

	public void requestPurchaseItem(final String productId) {
		// There is no phase check here. Starting a purchase during startup changes the state, so
		// the list callbacks' state checks stop the startup chain.
		state = STATE_PURCHASING;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				plasma.requestPurchaseItem(transactionId++, productId);
			}
		});
	}

	/**
	 * Turns a status code into a readable label for the error log. Unknown codes fall through to
	 * their number, so 42 becomes "42".
	 */
	private String getStatus(int status) {
		String r;
		switch (status) {
		case 0:
			r = "STATUS_CODE_SUCCESS (OK!)";
			break;
		case 100:
			r = "STATUS_CODE_CANCEL (User cancel)";
			break;
		case 9201:
			r = "STATUS_CODE_ITEMGROUPIDNOTFOUND";
			break;
		case 9207:
			r = "STATUS_CODE_ITEMIDNOTFOUND";
			break;
		case 9203:
			r = "STATUS_CODE_PAYMENTIDNOTFOUND";
			break;
		case 9000:
			r = "STATUS_CODE_PROCESSERROR";
			break;
		case 9200:
			r = "STATUS_CODE_SERVICEUNAVAILABLE";
			break;
		case 200:
			r = "STATUS_CODE_NETWORKERROR";
			break;

		default:
			r = "" + status;
			break;
		}
		return r;
	}

	@Override
	public void onItemInformationListReceived(int transactionId, int statusCode, ArrayList<ItemInformation> itemInformationList) {
		if (statusCode == 0) {
			for (int i = 0; i < itemInformationList.size(); i++) {
				ItemInformation itemInformation = itemInformationList.get(i);
			}
		}
		// The chain moves to purchased items whatever the status code, but only if nothing has
		// changed the phase since the request.
		if (state == STATE_GET_ITEMS) {
			requestPurchasedItems();
		}
	}

	@Override
	public void onPurchaseItemInitialized(int transactionId, int statusCode, PurchaseTicket purchaseTicket) {
	}

	@Override
	public void onPurchaseItemFinished(int transactionId, int statusCode, PurchasedItemInformation purchasedItemInfo) {
		// 0 records the item and shows the completion dialog on the UI thread. 100 is reported as
		// a cancel, and any other code is logged and reported as an error.
		if (statusCode == 0) {
			purchasedItem(purchasedItemInfo.getItemId());
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.showDialog(DrawRace2Activity.DIALOG_IAP_COMPLETED);
				}
			});
		} else if (statusCode == 100) {
			DrawRace2Purchase.purchaseCanceled();
		} else {
			Log.e(TAG, "Samsung Plasma IAP failed with status code " + statusCode + " (" + getStatus(statusCode) + ")");
			DrawRace2Purchase.purchaseErrorOccured();
		}
	}

	@Override
	public void onPurchasedItemInformationListReceived(int transactionId, int statusCode, ArrayList<PurchasedItemInformation> purchasedItemInformationList) {
		// Each item already bought is replayed through purchasedItem, so ownership is restored at
		// startup.
		if (statusCode == 0) {
			for (int i = 0; i < purchasedItemInformationList.size(); i++) {
				PurchasedItemInformation purchasedItemInformation = purchasedItemInformationList.get(i);
				purchasedItem(purchasedItemInformation.getItemId());
			}
		}
		// The state becomes ready even when the status code is not 0.
		if (state == STATE_GET_PURCHASES) {
			state = STATE_READY;
		}
	}

	private void purchasedItem(String productId) {
		// Converts the store id back to the item name, using the map filled in the constructor.
		String purchaseName = itemNames.get(productId);
		DrawRace2Purchase.smOwnedItems.add(purchaseName);
		DrawRace2Purchase.onPurchase(purchaseName);
	}
}
