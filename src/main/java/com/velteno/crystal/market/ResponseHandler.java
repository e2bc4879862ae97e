/*
 * Carries a purchase between the market billing service and the game server. Notification ids from
 * the market are stored in preferences, then a nonce is fetched from the server and sent with
 * those ids to request signed purchase information. The signed receipt is posted to the server,
 * and when the server accepts it the stored ids are confirmed back to the market and the delegate
 * is told the purchase is complete. Server replies arrive through onNotification, keyed by the
 * nonce and receipt URLs this class observes.
 */
package com.velteno.crystal.market;

import android.app.PendingIntent;
import android.content.Intent;
import android.widget.Toast;

import com.velteno.crystal.utils.ServerUtils;
import com.velteno.crystal.CrystalPreferences;
import com.velteno.crystal.NotificationCentre;
import com.velteno.crystal.NotificationReceiver;
import com.velteno.crystal.PrivateSession;
import com.velteno.crystal.http.FetchManagerResourceStatus;
import com.velteno.crystal.serverdata.AbstractServerData;
import com.velteno.crystal.serverdata.AbstractServerDataType;
import com.velteno.crystal.serverdata.FetchPriority;
import com.velteno.crystal.serverdata.PurchaseNonceData;
import com.velteno.crystal.serverdata.UIDescription;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.JSONUtils;
import com.velteno.crystal.utils.NotificationUtils;
import com.velteno.crystal.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseHandler implements NotificationReceiver {

	/**
	 * Receipt upload URL, also the key under which its server reply is observed and read back.
	 */
	public static final String _receiptsUrl = ServerUtils.CRYSTAL_SERVER + "/store/buy_virtual_currency.cuid";
	private static final String _nonceUrl = ServerUtils.CRYSTAL_SERVER + "/store/get_nonce.cuid";
	
	/**
	 * Weak so the handler, held statically by the service, does not keep the delegate from being
	 * collected; every use checks get() for null.
	 */
	private WeakReference<PurchaseDelegate> _delegate;

	public ResponseHandler() {
		_delegate = new WeakReference<PurchaseDelegate>(null);
	}

	public void buyPageIntentReponse(PendingIntent pendingIntent, Intent intent) {
		if (_delegate.get() != null) {
			PurchaseDelegate delegate = _delegate.get();
			delegate.startBuyActivity(pendingIntent, intent);
		}
	}

	/**
	 * When billing is supported and notifications are still stored, for example after a restart,
	 * the nonce fetch resumes the pending purchase flow.
	 */
	public void checkBillingSupportedResponse(boolean billingSupported) {
		PrivateSession.sharedInstance().setInAppPurchaseSupported(billingSupported);
		
		if (billingSupported) {
			PrivateSession session = PrivateSession.sharedInstance();
			CrystalPreferences prefs = new CrystalPreferences(session.context(), session.gamePackageName());
			Set<String> purchases = prefs.getPurchaseNotifications();
			if (purchases.size() > 0) {
				requestNonce();
			}
		}
	}

	public void notificationReceived(Intent intent, MarketNotificationService service, String notificationId) {
		// PrivateSession stores preferences against the package name, but we may have been started when no session was active so use the service's application context to find the package
		CrystalPreferences prefs;
		if (!PrivateSession.sharedInstance().sessionInitialised()) {
			String packageName = service.getApplicationContext().getPackageName();
			prefs = new CrystalPreferences(service.getApplicationContext(), packageName);
		} else {
			PrivateSession session = PrivateSession.sharedInstance();
			prefs = new CrystalPreferences(session.context(), session.gamePackageName());
		}
		// Adding to a set makes a repeated notification id harmless; the id is saved even without
		// a session so it can be picked up later.
		Set<String> purchases = prefs.getPurchaseNotifications();
		purchases.add(notificationId);
		prefs.setPurchaseNotifications(purchases);
		
		// Without a session there is no fetch manager to ask for a nonce, so the stored id waits
		// for checkBillingSupportedResponse.
		if (PrivateSession.sharedInstance().sessionInitialised()) {
			requestNonce();
		}
	}

	@Override
	public void onNotification(String url, Object data) {
		// Every case that does not return below, including an unavailable resource, an unexpected
		// data type, an unknown URL or a reply containing an item_error element, ends in
		// serverError.
		if (NotificationUtils.resourceStatus(data) == FetchManagerResourceStatus.ResourceAvailable) {
			if (!StringUtils.isNullOrEmpty(url) && url.compareTo(_nonceUrl) == 0) {
				AbstractServerData d = PrivateSession.sharedInstance().fetchManager().serverDataForUrl(_nonceUrl);
				if (d.type() == AbstractServerDataType.PurchaseNonce) {
					PurchaseNonceData nonceData = (PurchaseNonceData) d;
					long nonce = nonceData.getNonce();
					PrivateSession session = PrivateSession.sharedInstance();
					CrystalPreferences prefs = new CrystalPreferences(session.context(), session.gamePackageName());
					Set<String> ids =  prefs.getPurchaseNotifications();
					// All stored ids are sent together with the one nonce, so a single request can
					// cover several pending purchases.
					String[] nofificationIds = ids.toArray(new String[ids.size()]);
					session.marketService().getPurchaseInformation(nofificationIds, nonce);
					return;
				}
			} else if (!StringUtils.isNullOrEmpty(url) && url.compareTo(_receiptsUrl) == 0) {
				AbstractServerData d = PrivateSession.sharedInstance().fetchManager().serverDataForUrl(_receiptsUrl);
				if (d.type() == AbstractServerDataType.UIDescription) {
					UIDescription purchaseData = (UIDescription)d;					
					if (!purchaseData.containsUiElementOfType("item_error")) {
						// Tell Google we are done and to remove the notifications
						sendNotifications();
						//Update our player info if we need to
						if (purchaseData.isCacheControlUpdatePlayerData()) {
							PrivateSession.sharedInstance().crystalPlayer().updatePlayerInfo();
						}
						// Purchase Complete, now tell the buy activity
						PurchaseDelegate delegate = _delegate.get();
						if (delegate != null) {
							delegate.purchaseComplete();
							Toast.makeText(PrivateSession.sharedInstance().context().getApplicationContext(), "Purchase complete", 1000).show();
						} else 
							PrivateSession.sharedInstance().presentPopupNotification("Purchase Complete", "", false);
						return;
					}
				}
			}
		}
		if (_delegate.get() != null) {
			PurchaseDelegate delegate = _delegate.get();
			delegate.serverError();
		}
	}

	/**
	 * Builds a JSON body with the first order's product id, the raw signed data and its signature,
	 * and queues it as a POST to the receipt URL; only runs when a session exists.
	 */
	public void receiptReceived(String purchaseData, String signature) {
		if (PrivateSession.sharedInstance().sessionInitialised()) {
			if (!StringUtils.isNullOrEmpty(purchaseData) && !StringUtils.isNullOrEmpty(signature)) {
				UIDescription data = new UIDescription(_receiptsUrl, FetchPriority.AwaitingDisplay, 0);
				JSONObject jsonReceipt;
				String postData = null;
				try {
					jsonReceipt = new JSONObject();
					JSONObject purcasesData = JSONUtils.ParseJson(purchaseData);
					JSONArray orders = purcasesData.optJSONArray("orders");
					// Only the first order supplies the product id; the full signed data still
					// goes to the server unchanged.
					JSONObject jsonPurchaseData = orders.optJSONObject(0);
					if (jsonPurchaseData != null) {
						jsonReceipt.put("productID", jsonPurchaseData.optString("productId"));
						jsonReceipt.put("receipt", purchaseData);
						jsonReceipt.put("signature", signature);
						postData = jsonReceipt.toString();
						data.setPostData(postData.getBytes("UTF-8"));
					} else {
						if (DLog.isErrorLoggingEnabled()) {
							DLog.error("Crystal", "No receipts in purchase data");
						}
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				// Get notified when the server has answered
				NotificationCentre.sharedInstance().removeObserver(_receiptsUrl, this);
				NotificationCentre.sharedInstance().addObserver(_receiptsUrl, this);
				
				if(DLog.isDebugLoggingEnabled()) {
					DLog.debug("ResponseHandler", "ResponseHandler::receiptReceived, Sending IAP receipt to server with post data " + postData);
				}
				PrivateSession.sharedInstance().fetchManager().queueServerData(data, FetchPriority.AwaitingDisplay, 0);
			} else {
				if (DLog.isErrorLoggingEnabled()) {
					DLog.error("Crystal", "No purchase data or signature in the receipt - bailing.");
				}
				if (DLog.isErrorLoggingEnabled()) {
					DLog.error("Crystal", "Check the installed version matches the one uploaded to the market place.");
				}
				// Only takes effect when assertions are enabled.
				assert(false);
			}
		} else {
			if(DLog.isDebugLoggingEnabled()) {
				DLog.debug("ResponseHandler", "ResponseHandler::receiptReceived, Private session is not initialised so ignoring purchase state changed event");
			}
		}
	}

	/**
	 * Maps the market's purchase response to the delegate: RESULT_OK to purchaseSuccessful,
	 * RESULT_USER_CANCELED to purchaseCancelled and any other code to purchaseFailed; ignored when
	 * there is no delegate.
	 */
	public void responseCodeReceived(MarketNotificationService service, MarketNotificationService.PurchaseRequest request, MarketNotificationService.ResponseCode responseCode) {
		if (DLog.isInfoLoggingEnabled()) {
			DLog.info("Marketplace ResponseHandler", "Received marketplace response.  we have a delegate = " + (_delegate.get() != null) + "response code is " + responseCode );
		}
		if (_delegate.get() != null) {
			PurchaseDelegate delegate = _delegate.get();
			if (responseCode == MarketNotificationService.ResponseCode.RESULT_OK) {
				delegate.purchaseSuccessful();
			} else if (responseCode == MarketNotificationService.ResponseCode.RESULT_USER_CANCELED) {
				delegate.purchaseCancelled();
			} else {
				delegate.purchaseFailed(responseCode);
			}
		}
	}

	/**
	 * Confirms every stored notification id with the market, then stores null in place of the set
	 * so the same ids are not sent again.
	 */
	public void sendNotifications() {
		PrivateSession session = PrivateSession.sharedInstance();
		CrystalPreferences prefs = new CrystalPreferences(session.context(), session.gamePackageName());
		Set<String> purchases = prefs.getPurchaseNotifications();
		session.marketService().confirmNotifications(purchases.toArray(new String[purchases.size()]));
		prefs.setPurchaseNotifications(null);
	}

	/**
	 * Replaces the delegate; passing null stops all delegate callbacks.
	 */
	public void setDelegate(PurchaseDelegate delegate) {
		_delegate = new WeakReference<PurchaseDelegate>(delegate);
	}

	/**
	 * Queues the nonce fetch whose reply onNotification uses to request purchase information.
	 */
	private void requestNonce() {
		PurchaseNonceData nonceData = new PurchaseNonceData(_nonceUrl);
		
		// Get notified when the server has answered
		NotificationCentre.sharedInstance().removeObserver(_nonceUrl, this);
		NotificationCentre.sharedInstance().addObserver(_nonceUrl, this);
		
		PrivateSession.sharedInstance().fetchManager().queueServerData(nonceData, FetchPriority.AwaitingDisplay, 0);
	}
}
