/*
 * Runs billing requests against the market's billing service and routes its broadcast intents to
 * the shared ResponseHandler. Callers use the public request methods, each wrapping a
 * BillingRequest subclass whose runRequest either runs at once over the bound binder or binds and
 * queues the request until onServiceConnected drains the queue. The binder, handler, pending queue
 * and sent-request map are static, so every instance of this service shares one connection and one
 * set of outstanding requests. Requests that return a positive request id are remembered so that a
 * later ACTION_RESPONSE_CODE intent arriving in onStart can be matched to the request that caused
 * it.
 */
package com.velteno.crystal.market;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.velteno.crystal.utils.DLog;

import java.util.HashMap;
import java.util.LinkedList;

public class MarketNotificationService extends Service implements ServiceConnection {

	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";

	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_REQUEST_NONCE = "NONCE";
	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";

	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";

	public static final String NOTIFICATION_ID = "notification_id";

	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";


	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_GET_PURCHASE_INFORMATION = "com.velteno.crystal.GET_PURCHASE_INFORMATION";
	public static final String ACTION_CONFIRM_NOTIFICATION = "com.velteno.crystal.CONFIRM_NOTIFICATION";

	public static long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	/**
	 * Result codes in the order of their integer values, so ordinal() is the code sent to or read
	 * from the billing service.
	 */
	public static enum ResponseCode {
	    RESULT_OK,
	    RESULT_USER_CANCELED,
	    RESULT_SERVICE_UNAVAILABLE,
	    RESULT_BILLING_UNAVAILABLE,
	    RESULT_ITEM_UNAVAILABLE,
	    RESULT_DEVELOPER_ERROR,
	    RESULT_ERROR;

	    /**
	     * Maps an integer code to its constant by position, for example 3 to
	     * RESULT_BILLING_UNAVAILABLE; anything outside 0 to 6, such as -1 or 9, becomes
	     * RESULT_ERROR instead of throwing.
	     */
	    public static ResponseCode valueOf(int index) {
	    	ResponseCode[] values = ResponseCode.values();
	    	return (index >= 0 && index < values.length)? values[index] : RESULT_ERROR;
	    }
	}

	/**
	 * One billing call; subclasses supply run(), and the base class handles connecting, queueing
	 * and tracking the request id.
	 */
	abstract class BillingRequest {
		protected long _requestId;
		/**
		 * Service start id passed to stopSelf once the request has run, when it is zero or more.
		 */
		private final int _startId;

		public BillingRequest(int startId) {
			_startId = startId;
		}

		public int getStartId() {
			return _startId;
		}

		/**
		 * Returns true when the request either ran now or is queued behind a bind that started;
		 * false only when it could not run and binding also failed.
		 */
		public boolean runRequest() {
			boolean ret = false;
			if (!runIfConnected()) {
				if (bindToMarketService()) {
					_pendingRequests.add(this);
					ret = true;
				}
			} else {
				ret = true;
			}
			return ret;
		}

		/**
		 * Returns true when the call reached the service, even if it produced no usable request
		 * id; false when not bound or the call threw.
		 */
		public boolean runIfConnected() {
			boolean connected = false;
        	if (_marketAppService != null) {
        		try {
        			_requestId = run();
        			// Only positive ids are tracked, so the -1 returned for synchronous or failed
        			// requests is never stored in _sentRequests.
        			if(_requestId > 0) {
        				_sentRequests.put(_requestId, this);
        			}
        			connected = true;
        		} catch (RemoteException e) {
        			onRemoteException(e);
        		}
        	}

        	return connected;
		}

		/**
		 * Dropping the binder makes the next runRequest bind again instead of reusing a dead
		 * connection.
		 */
		protected void onRemoteException(RemoteException e) {
			_marketAppService = null;
		}

		protected abstract long run() throws RemoteException;

		/**
		 * Called from checkResponseCode when the market reports the outcome of this request; the
		 * base version ignores it.
		 */
		protected void responseCodeReceived(ResponseCode responseCode) {}

        protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(BILLING_REQUEST_METHOD, method);
			// Every request is tagged with billing API version 1 and this app's package name, read
			// from the service's base context.
			request.putInt(BILLING_REQUEST_API_VERSION, 1);
			request.putString(BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}

        protected void logResponseCode(String method, Bundle response) {
        	// Bundle.getInt gives 0 for a missing key, so a response without a code is logged as
        	// RESULT_OK.
        	ResponseCode responseCode = ResponseCode.valueOf(response.getInt(BILLING_RESPONSE_RESPONSE_CODE));
        	if(DLog.isInfoLoggingEnabled()) {
            	DLog.info("Crystal", method + " received " + responseCode.toString());
        	}
        }
    }

    class CheckBillingSupported extends BillingRequest {
    	public CheckBillingSupported() {
    		super(-1);
		}

        /**
         * The answer is synchronous: support is read straight from the response and handed to the
         * handler, so there is no request id to track.
         */
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
            Bundle response = _marketAppService.sendBillingRequest(request);
            Integer responseCode = response.getInt(BILLING_RESPONSE_RESPONSE_CODE);
            boolean billingSupported = responseCode == ResponseCode.RESULT_OK.ordinal();

            _responseHandler.checkBillingSupportedResponse(billingSupported);

            return BILLING_RESPONSE_INVALID_REQUEST_ID;
        }
    }

    class PurchaseRequest extends BillingRequest {
    	final String _productId;
    	final String _payload;

        public PurchaseRequest(String productId) {
        	this(productId, null);
        }

		public PurchaseRequest(String productId, String payload) {
			super(-1);
			_productId = productId;
			_payload = payload;
		}

		/**
		 * The optional payload is only added when present; the returned request id lets the later
		 * response-code intent reach responseCodeReceived below.
		 */
		protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString(BILLING_REQUEST_ITEM_ID, _productId);
            if (_payload != null) {
            	request.putString(BILLING_REQUEST_DEVELOPER_PAYLOAD, _payload);
            }
            Bundle response = _marketAppService.sendBillingRequest(request);

            final PendingIntent pendingIntent = response.getParcelable(BILLING_RESPONSE_PURCHASE_INTENT);
            long requestId;
            // Without a purchase intent there is no buy page to show, and the -1 id keeps this
            // request out of _sentRequests.
            if (pendingIntent == null) {
            	requestId = BILLING_RESPONSE_INVALID_REQUEST_ID;
            } else {
            	final Intent intent = new Intent();
                // Post an intent back into the market place to buy the item
            	_responseHandler.buyPageIntentReponse(pendingIntent, intent);

                requestId = response.getLong(BILLING_RESPONSE_REQUEST_ID, BILLING_RESPONSE_INVALID_REQUEST_ID);
            }

            return requestId;
        }

		/**
		 * Only purchase requests forward their final response code to the handler, which turns it
		 * into a delegate callback.
		 */
		protected void responseCodeReceived(ResponseCode responseCode) {
			_responseHandler.responseCodeReceived(MarketNotificationService.this, this, responseCode);
		}
    }

    class GetPurchaseInformation extends BillingRequest {
    	final String[] _notifyIds;
    	long _nonce;

        public GetPurchaseInformation(String[] notifyIds, long nonce) {
			super(-1);
			_notifyIds = notifyIds;
			_nonce = nonce;
		}

		/**
		 * Asks the market for purchase details of the stored notification ids, signed against the
		 * server-issued nonce; the signed data comes back later as ACTION_PURCHASE_STATE_CHANGED
		 * in onStart.
		 */
		protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong(BILLING_REQUEST_NONCE, _nonce);
            request.putStringArray(BILLING_REQUEST_NOTIFY_IDS, _notifyIds);
            Bundle response = _marketAppService.sendBillingRequest(request);

            logResponseCode("GetPurchaseInformation", response);

            return response.getLong(BILLING_RESPONSE_REQUEST_ID, BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
    }

    class ConfirmNotifications extends BillingRequest {
    	final String[] _notifyIds;

    	public ConfirmNotifications(String[] notifyIds) {
    		super(-1);
			_notifyIds = notifyIds;
		}

		/**
		 * Tells the market these notification ids have been handled; only the immediate response
		 * code is logged here.
		 */
		protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray(BILLING_REQUEST_NOTIFY_IDS, _notifyIds);
            Bundle response = _marketAppService.sendBillingRequest(request);

            logResponseCode("ConfirmNotifications", response);

            return response.getLong(BILLING_RESPONSE_REQUEST_ID, BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
    }

    private static final String BIND_MARKET_PLACE = "com.android.vending.billing.MarketBillingService.BIND";
    private static final String MARKET_PACKAGE = "com.android.vending";

    /**
     * Bound billing binder shared by all instances; null means not connected and forces the next
     * request to bind.
     */
    private static IMarketBillingService _marketAppService = null;
    private static ResponseHandler _responseHandler = new ResponseHandler();
    /**
     * Requests waiting for a connection, run in the order they were added.
     */
    private static LinkedList<BillingRequest> _pendingRequests = new LinkedList<BillingRequest>();
    /**
     * Requests keyed by the market's request id, awaiting an ACTION_RESPONSE_CODE intent.
     */
    private static HashMap<Long, BillingRequest> _sentRequests = new HashMap<Long, BillingRequest>();

    /**
     * Dispatches market and app intents by action; a null intent or an unknown action is only
     * logged.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
    			purchaseStateChanged(startId, intent.getStringExtra(INAPP_SIGNED_DATA), intent.getStringExtra(INAPP_SIGNATURE));
    		} else if (ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
    			final String notification = intent.getStringExtra(NOTIFICATION_ID);
    			_responseHandler.notificationReceived(intent, this, notification);
    		} else if (ACTION_RESPONSE_CODE.equals(action)) {
    	    	// A missing request id reads as -1, which is never tracked, and a missing response
    	    	// code reads as RESULT_ERROR.
    	    	long requestId = intent.getLongExtra(INAPP_REQUEST_ID, -1);
    	    	final int responseCode = intent.getIntExtra(INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal());
    	    	checkResponseCode(requestId, ResponseCode.valueOf(responseCode));
    	    } else if(DLog.isWarningLoggingEnabled()) {
    	    	DLog.warning("MarketNotificationService", "Unexpected response code " + action);
        	}
    	} else {
    		if(DLog.isErrorLoggingEnabled()) {
    			DLog.error("MarketNotificationService", "Received null intent in market place receiver with start id " + startId);
    		}
    	}
    }

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Stores the binder before draining the queue, since each queued request checks it in
		// runIfConnected.
		_marketAppService = IMarketBillingService.Stub.asInterface(service);
    	runPendingRequests();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		_marketAppService = null;
	}

	/**
	 * Attaches a context so an instance created outside the system can call getPackageName,
	 * bindService and unbindService.
	 */
	public void setContext(Context context) {
		attachBaseContext(context);
	}

	public boolean checkBillingSupported() {
		boolean ret = new CheckBillingSupported().runRequest();
        return ret;
    }

    public boolean requestPurcahse(String itemId, String payLoad) {
    	boolean ret = new PurchaseRequest(itemId, payLoad).runRequest();
        return ret;
    }

    public boolean getPurchaseInformation(String[] notifyIds, long nonce) {
    	boolean ret = new GetPurchaseInformation(notifyIds, nonce).runRequest();
    	return ret;
	}
    
    public boolean confirmNotifications(String[] notifyIds) {
    	boolean ret = new ConfirmNotifications(notifyIds).runRequest();
    	return ret;
    }

	public ResponseHandler responseHandler() {
		return _responseHandler;
	}

	@Override
	public IBinder onBind(Intent binIntent) {
		return null;
	}

	/**
	 * unbindService throws IllegalArgumentException when this connection is not bound, so unbind
	 * can be called in any state.
	 */
	public void unbind() {
		try {
			unbindService(this);
		} catch(java.lang.IllegalArgumentException ex) {
			// Not bound; nothing to release
		}
	}

	private void purchaseStateChanged(int startId, String signedData, String signature) {
		_responseHandler.receiptReceived(signedData, signature);
	}

	/**
	 * The entry is removed whether or not it was found, so each request id is answered at most
	 * once.
	 */
	private void checkResponseCode(long requestId, ResponseCode responseCode) {
		BillingRequest r = _sentRequests.get(requestId);
		if (r != null) {
			r.responseCodeReceived(responseCode);
        }
		_sentRequests.remove(requestId);
	}

    private boolean bindToMarketService() {
    	try {
    		Intent bindIntent = new Intent(BIND_MARKET_PLACE);
    		// Restricting the intent to the market package keeps the bind from resolving to
    		// another app's service.
    		bindIntent.setPackage(MARKET_PACKAGE);
    		return bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
    	} catch(SecurityException ex) {
    		// Binding not permitted; report failure below
    	}
    	return false;
    }

    /**
     * Runs queued requests from the head; if one fails, it and everything behind it stay queued, a
     * new bind is started and the queue is retried on the next connection.
     */
    private void runPendingRequests() {
        int maxStartId = -1;
        for(;;) {
        	BillingRequest request = _pendingRequests.peek();
        	if (request == null) {
        		break;
        	}
        	if (request.runIfConnected()) {
        		_pendingRequests.remove();
        		if (maxStartId < request.getStartId()) {
        			maxStartId = request.getStartId();
        		}
        	} else {
        		bindToMarketService();
        		return;
        	}
        }
        // stopSelf(int) is only called when a drained request carried a start id of zero or more,
        // and then with the highest one seen.
        if (maxStartId >= 0) {
        	stopSelf(maxStartId);
        }
    }
}
