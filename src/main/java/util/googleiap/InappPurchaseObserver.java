package util.googleiap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

/**
 * Hands the store's answers to the game through DrawRace2Purchase.
 */
public class InappPurchaseObserver extends PurchaseObserver {

    public InappPurchaseObserver(Handler handler, Activity activity) {
        super(handler, activity);
    }

    @Override
    public void onBillingSupported(boolean supported) {
        if (supported) {
            // Billing works, so the owned items can be restored.
            DrawRace2Purchase.restoreDatabase();
        } else {
            DrawRace2Purchase.toastNotSupported();
        }
    }

    @Override
    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload) {
        // CANCELED changes nothing, and the quantity is not used.
        if (purchaseState == Consts.PurchaseState.PURCHASED) {
            DrawRace2Purchase.productPurchased(itemId);
        } else if (purchaseState == Consts.PurchaseState.REFUNDED) {
            DrawRace2Purchase.productRefunded(itemId);
        }
    }

    @Override
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
            DrawRace2Purchase.purchaseCanceled();
        } else if (responseCode != Consts.ResponseCode.RESULT_OK) {
            DrawRace2Purchase.purchaseErrorOccured();
        }
    }

    /** Once the store has restored the transactions, restoreDatabase() does not ask again. */
    @Override
    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
        if (responseCode == Consts.ResponseCode.RESULT_OK) {
            // Stored in this activity's preferences and set only on RESULT_OK, so a failed restore
            // is tried again.
            getActivity().getPreferences(Context.MODE_PRIVATE).edit().putBoolean("db_initialized", true).commit();
        }
    }
}
