package util.googleiap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the store's billing service. Requests wait in a queue until the binding is up; the
 * store's broadcasts arrive through BillingReceiver and are passed on to ResponseHandler. The
 * binding, the queues and the nonces are static, so every instance shares them, the one made with
 * setContext() as well as the ones the system starts.
 */
public class BillingService extends Service implements ServiceConnection {

    private static final String TAG = "BillingService";

    /**
     * Null while unbound. Set on connect, and cleared on disconnect or when a call throws
     * RemoteException.
     */
    private static IMarketBillingService sService;
    /**
     * Requests made before the binding was up, run in order by runPendingRequests().
     */
    private static LinkedList<BillingRequest> sPendingRequests = new LinkedList<BillingRequest>();
    /**
     * Requests the store accepted, keyed by its request id, until the matching RESPONSE_CODE
     * broadcast removes them.
     */
    private static HashMap<Long, BillingRequest> sSentRequests = new HashMap<Long, BillingRequest>();
    /**
     * Nonces sent with RESTORE_TRANSACTIONS and GET_PURCHASE_INFORMATION. Each is removed when
     * signed data with it arrives, so the same data is accepted only once.
     */
    private static HashSet<Long> sKnownNonces = new HashSet<Long>();
    private static final SecureRandom RANDOM = new SecureRandom();

    abstract class BillingRequest {
        /**
         * The service start id to stop with; -1 for requests made in code, which never stop the
         * service.
         */
        private final int mStartId;
        protected long mRequestId;

        public BillingRequest(int startId) {
            mStartId = startId;
        }

        public int getStartId() {
            return mStartId;
        }

        /** Runs now if bound, else binds and queues this request; false when binding fails. */
        public boolean runRequest() {
            if (runIfConnected()) {
                return true;
            }
            // bindService only starts the connection; the queued request runs from
            // onServiceConnected().
            if (bindToMarketBillingService()) {
                sPendingRequests.add(this);
                return true;
            }
            return false;
        }

        public boolean runIfConnected() {
            if (sService != null) {
                try {
                    mRequestId = run();
                    // Only positive ids are kept, since -1 means no RESPONSE_CODE broadcast will
                    // be matched to this request.
                    if (mRequestId > 0) {
                        sSentRequests.put(mRequestId, this);
                    }
                    return true;
                } catch (RemoteException e) {
                    Log.w(TAG, "remote billing service crashed");
                    // Forgetting the dead binder makes the next runRequest() bind again.
                    sService = null;
                }
            }
            return false;
        }

        /** Returns the store's request id, or BILLING_RESPONSE_INVALID_REQUEST_ID. */
        protected abstract long run() throws RemoteException;

        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
        }

        protected Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, method);
            // Always API version 1, the only one Consts describes.
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
            return request;
        }

        protected long sendRequest(Bundle request) throws RemoteException {
            Bundle response = sService.sendBillingRequest(request);
            Log.i(TAG, request.getString(Consts.BILLING_REQUEST_METHOD) + " received "
                    + Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
            return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }
    }

    class CheckBillingSupported extends BillingRequest {
        public CheckBillingSupported() {
            super(-1);
        }

        protected long run() throws RemoteException {
            Bundle response = sService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
            int responseCode = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE);
            ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK.ordinal());
            // The answer is handled here, so there is no request id to wait for.
            return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
        }
    }

    class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mDeveloperPayload;

        public RequestPurchase(String itemId, String developerPayload) {
            super(-1);
            mProductId = itemId;
            mDeveloperPayload = developerPayload;
        }

        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            if (mDeveloperPayload != null) {
                request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            }
            Bundle response = sService.sendBillingRequest(request);
            PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
            // Without a purchase intent there is no buy page to show and no response to wait for.
            if (pendingIntent == null) {
                Log.e(TAG, "no purchase intent for " + mProductId);
                return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
            }
            // The buy page opens before the request id is recorded; the outcome arrives later as
            // RESPONSE_CODE and PURCHASE_STATE_CHANGED broadcasts.
            ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
            return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(BillingService.this, this, responseCode);
        }
    }

    class RestoreTransactions extends BillingRequest {
        public RestoreTransactions() {
            super(-1);
        }

        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
            // The nonce must come back in the signed data, or purchaseStateChanged() ignores that
            // data.
            request.putLong(Consts.BILLING_REQUEST_NONCE, newNonce());
            return sendRequest(request);
        }

        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(BillingService.this, this, responseCode);
        }
    }

    class GetPurchaseInformation extends BillingRequest {
        final String[] mNotifyIds;

        public GetPurchaseInformation(int startId, String[] notifyIds) {
            super(startId);
            mNotifyIds = notifyIds;
        }

        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong(Consts.BILLING_REQUEST_NONCE, newNonce());
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            return sendRequest(request);
        }
    }

    class ConfirmNotifications extends BillingRequest {
        final String[] mNotifyIds;

        public ConfirmNotifications(int startId, String[] notifyIds) {
            super(startId);
            mNotifyIds = notifyIds;
        }

        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            return sendRequest(request);
        }
    }

    /** Lets an instance made in code, not started by the system, use bindService and the like. */
    public void setContext(Context context) {
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The system may restart the service with a null intent; there is nothing to do then.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (Consts.ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
            new GetPurchaseInformation(startId, new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) }).runRequest();
        } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(startId, intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
        } else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
            long requestId = intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1);
            int responseCode = intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal());
            // Removing makes a repeated RESPONSE_CODE for the same id, or one for an id never
            // sent, do nothing.
            BillingRequest request = sSentRequests.remove(requestId);
            if (request != null) {
                request.responseCodeReceived(Consts.ResponseCode.valueOf(responseCode));
            }
        }
    }

    public boolean checkBillingSupported() {
        return new CheckBillingSupported().runRequest();
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        return new RequestPurchase(productId, developerPayload).runRequest();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactions().runRequest();
    }

    public void unbind() {
        try {
            unbindService(this);
        } catch (IllegalArgumentException e) {
            // not bound
        }
    }

    private static long newNonce() {
        // SecureRandom keeps nonces unpredictable; each stays valid only until signed data
        // carrying it has been handled.
        long nonce = RANDOM.nextLong();
        sKnownNonces.add(nonce);
        return nonce;
    }

    /**
     * Hands each order of the signed data to ResponseHandler and confirms its notification. Data
     * with a nonce that this app did not send is ignored.
     */
    private void purchaseStateChanged(int startId, String signedData) {
        List<String> notifyIds = new ArrayList<String>();
        try {
            JSONObject data = new JSONObject(signedData);
            // remove() both checks and spends the nonce, so replayed data is dropped. A missing
            // nonce reads as 0.
            if (!sKnownNonces.remove(data.optLong("nonce"))) {
                Log.w(TAG, "purchase state with an unknown nonce");
                return;
            }
            JSONArray orders = data.optJSONArray("orders");
            // A missing orders array means no orders and nothing to confirm.
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                // Unknown state numbers read as CANCELED.
                Consts.PurchaseState state = Consts.PurchaseState.valueOf(order.getInt("purchaseState"));
                // Only orders that carry a notification id are confirmed.
                if (order.has("notificationId")) {
                    notifyIds.add(order.getString("notificationId"));
                }
                ResponseHandler.purchaseResponse(this, state, order.getString("productId"),
                        order.optString("orderId", null), order.getLong("purchaseTime"),
                        order.optString("developerPayload", null));
            }
        } catch (JSONException e) {
            // Nothing is confirmed when parsing fails part way, though the orders before the
            // failing one were already passed on.
            Log.e(TAG, "bad purchase state data: " + e.getMessage());
            return;
        }
        if (!notifyIds.isEmpty()) {
            // All ids go in one request, whose start id lets the service stop once it has run.
            new ConfirmNotifications(startId, notifyIds.toArray(new String[notifyIds.size()])).runRequest();
        }
    }

    private boolean bindToMarketBillingService() {
        try {
            Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
            // setPackage limits the binding to the store's own package.
            intent.setPackage(Consts.MARKET_PACKAGE);
            return bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            // A refused binding makes runRequest() return false, and the request is not queued.
            Log.e(TAG, "binding to the billing service is not allowed");
        }
        return false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        sService = IMarketBillingService.Stub.asInterface(service);
        // Requests queued while binding run as soon as the binder is known.
        runPendingRequests();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Queued requests stay queued; the next runRequest() binds again.
        sService = null;
    }

    /** Runs the queued requests in order, then stops the highest start id that ran. */
    private void runPendingRequests() {
        // Stays -1 when only requests made in code ran, and then the service is not stopped.
        int maxStartId = -1;
        BillingRequest request;
        while ((request = sPendingRequests.peek()) != null) {
            if (!request.runIfConnected()) {
                // A failure leaves this request and the rest queued for the next connection.
                return;
            }
            sPendingRequests.remove();
            maxStartId = Math.max(maxStartId, request.getStartId());
        }
        if (maxStartId >= 0) {
            // stopSelf(id) does nothing if a later start has arrived, so a newer broadcast keeps
            // the service running.
            stopSelf(maxStartId);
        }
    }
}
