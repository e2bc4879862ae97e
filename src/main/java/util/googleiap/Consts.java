package util.googleiap;

/**
 * Names and codes of the store's billing service protocol (API version 1).
 */
public class Consts {

    /** The state of a purchase as the store reports it, in the store's numeric order. */
    public enum PurchaseState {
        /**
         * Ordinals are the store's numbers, PURCHASED 0, CANCELED 1, REFUNDED 2, and
         * PurchaseDatabase stores them too, so the order must not change.
         */
        PURCHASED,
        CANCELED,
        REFUNDED;

        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            // An out-of-range number reads as CANCELED, which InappPurchaseObserver neither grants
            // nor refunds.
            return (index >= 0 && index < values.length) ? values[index] : CANCELED;
        }
    }

    /** The store's response codes, in the store's numeric order; unknown codes are RESULT_ERROR. */
    public enum ResponseCode {
        /**
         * Ordinals are the wire codes, RESULT_OK being 0; code elsewhere compares against
         * ordinal(), so reordering breaks it.
         */
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = ResponseCode.values();
            return (index >= 0 && index < values.length) ? values[index] : RESULT_ERROR;
        }
    }

    public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String MARKET_PACKAGE = "com.android.vending";

    // Broadcasts from the store, and the actions BillingReceiver starts BillingService with
    public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    /**
     * Not a store broadcast: only BillingReceiver uses it, to start BillingService.
     */
    public static final String ACTION_GET_PURCHASE_INFORMATION = "util.googleiap.GET_PURCHASE_INFORMATION";

    public static final String NOTIFICATION_ID = "notification_id";
    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
    public static final String INAPP_SIGNATURE = "inapp_signature";
    public static final String INAPP_REQUEST_ID = "request_id";
    public static final String INAPP_RESPONSE_CODE = "response_code";

    // Request and response bundle keys
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
    public static final String BILLING_REQUEST_NONCE = "NONCE";
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
    public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
    /**
     * Used on both sides as "no request": BillingReceiver's default request id and the value run()
     * returns when nothing was sent.
     */
    public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
