package util.googleiap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the billing results that ResponseHandler passes on. State changes that arrive on other
 * threads are posted to the UI thread through the handler.
 */
public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";

    private final Activity mActivity;
    private final Handler mHandler;

    /**
     * The handler sets the thread onPurchaseStateChange() runs on; one made on the UI thread keeps
     * it there.
     */
    public PurchaseObserver(Handler handler, Activity activity) {
        mHandler = handler;
        mActivity = activity;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    /** Opens the store's buy page for a purchase. */
    public void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        try {
            // Zero flag mask and values leave the pending intent's flags as the store set them.
            mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "error starting the buy page", e);
        }
    }

    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        // Posted, not called, so the subclass may touch the UI. It runs after this method has
        // returned.
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }

    protected Activity getActivity() {
        return mActivity;
    }
}
