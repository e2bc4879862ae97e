package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the store app's billing service (the store is not here). It answers the billing
 * requests (API version 1) and sends its results to the asking package as the store's broadcasts.
 * Nothing is paid: a purchase request ends in RESULT_USER_CANCELED, and an item is owned only after
 * a test's own call to completePurchase().
 */
public class StoreBillingService extends IMarketBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, JSONObject> unconfirmed = new LinkedHashMap<String, JSONObject>();
    private final List<JSONObject> owned = new ArrayList<JSONObject>();
    private long nextRequestId = 1;

    public StoreBillingService(Context context) {
        this.context = context;
    }

    public Bundle sendBillingRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        String packageName = request.getString("PACKAGE_NAME");
        long requestId = nextRequestId++;
        int code = RESULT_OK;
        Bundle response = new Bundle();
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            response.putInt("RESPONSE_CODE", RESULT_OK);
            return response;
        } else if ("REQUEST_PURCHASE".equals(method)) {
            Intent buyPage = new Intent("com.android.vending.billing.BUY").setPackage(STORE_PACKAGE);
            response.putParcelable("PURCHASE_INTENT",
                    PendingIntent.getActivity(context, (int) requestId, buyPage, PendingIntent.FLAG_IMMUTABLE));
            // The buy page is left without paying.
            sendResponseCode(packageName, requestId, RESULT_USER_CANCELED);
        } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
            List<JSONObject> orders = new ArrayList<JSONObject>();
            for (String id : request.getStringArray("NOTIFY_IDS")) {
                if (unconfirmed.containsKey(id)) orders.add(unconfirmed.get(id));
            }
            sendPurchaseStateChanged(packageName, request.getLong("NONCE"), orders);
            sendResponseCode(packageName, requestId, RESULT_OK);
        } else if ("RESTORE_TRANSACTIONS".equals(method)) {
            sendPurchaseStateChanged(packageName, request.getLong("NONCE"), owned);
            sendResponseCode(packageName, requestId, RESULT_OK);
        } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
            for (String id : request.getStringArray("NOTIFY_IDS")) unconfirmed.remove(id);
            sendResponseCode(packageName, requestId, RESULT_OK);
        } else {
            code = RESULT_DEVELOPER_ERROR;
        }
        response.putInt("RESPONSE_CODE", code);
        response.putLong("REQUEST_ID", requestId);
        return response;
    }

    /** A test's own call: the user paid for the product, so it is owned and the app is notified. */
    public void completePurchase(String packageName, String productId, String developerPayload) {
        try {
            String notificationId = "notify-" + (owned.size() + 1);
            JSONObject order = new JSONObject()
                    .put("notificationId", notificationId)
                    .put("orderId", "order-" + (owned.size() + 1))
                    .put("packageName", packageName)
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload);
            owned.add(order);
            unconfirmed.put(notificationId, order);
            send(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(packageName)
                    .putExtra("notification_id", notificationId));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void sendResponseCode(String packageName, long requestId, int code) {
        send(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
                .putExtra("request_id", requestId).putExtra("response_code", code));
    }

    private void sendPurchaseStateChanged(String packageName, long nonce, List<JSONObject> orders) {
        try {
            String signedData = new JSONObject().put("nonce", nonce).put("orders", new JSONArray(orders)).toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signedData.getBytes("UTF-8"));
            send(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
                    .putExtra("inapp_signed_data", signedData)
                    .putExtra("inapp_signature", Base64.encodeToString(digest, Base64.NO_WRAP)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sent after the current call returns, as the store's broadcasts arrive. */
    private void send(final Intent intent) {
        handler.post(new Runnable() {
            public void run() {
                context.sendBroadcast(intent);
            }
        });
    }
}
