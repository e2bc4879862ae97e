/*
 * A static front end to in-app billing. onCreate stores the activity and arms init. init then
 * builds, once, the handler, purchase observer, billing service and purchase database on the UI
 * thread. restart, stop and destroy act only after init, registering or unregistering the observer
 * and releasing resources. Owned product ids are read from the purchase database on a background
 * thread and merged into smOwnedItems through the handler. A purchase is made by calling
 * setPurchasingProduct and then purchaseProduct. On success productPurchased records the item,
 * notifies native code and shows the completion dialog. The dialog texts are kept in statics that
 * the activity reads back through the getters.
 */
package util.googleiap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.widget.Toast;

import com.velteno.drawrace2gplay.android.row.R;
import com.dornetor.drawrace2.DrawRace2Activity;
import com.dornetor.drawrace2.config.MarketplaceConfig;

import java.util.HashSet;
import java.util.Set;

public class DrawRace2Purchase {

	private static boolean supported = false;
    private static BillingService smBillingService;
    private static boolean initialized = false;
    /**
     * Product ids the user owns, filled from the database and from completed purchases; nothing in
     * this class removes an entry.
     */
    public static Set<String> smOwnedItems = new HashSet<String>();
    private static Cursor smOwnedItemsCursor;
	/**
	 * Set by onCreate and cleared by init, so the objects are built only once per onCreate.
	 */
	private static boolean doCreate;
	private static Activity smActivity;

    private static String smDialogTitle;
    private static String smDialogMsg;
    private static String smDialogButtonOK;
    private static String smDialogButtonCancel;
    
    private static String smProductId;
    
    private static final boolean INAPP_BILLING_TEMP_TEST = false;

    private static final int TOAST_BILLING_NOT_SUPPORTED_ID = R.string.billing_not_supported_msg;
    private static final int TOAST_CANNOT_CONNECT_ID = R.string.cannot_connect_msg;
    private static final int TOAST_ERROR_OCCURED = R.string.error_occured_msg;
    private static final int TOAST_PURCHASE_CANCELED = R.string.purchase_canceled_msg;

    private static Handler smHandler;
    private static InappPurchaseObserver smInappPurchaseObserver;
    private static PurchaseDatabase smPurchaseDatabase;
    
    public static Activity getActivity() {
    	return smActivity;
    }

    public static void onCreate(Activity activity) {
    	smActivity = activity;
		doCreate = true;
    }
    
	/**
	 * doCreate and initialized change at once on the calling thread, while the objects are built
	 * later, when the UI thread runs the Runnable.
	 */
	public static void init() {
		if (doCreate == true) {
			smActivity.runOnUiThread(new Runnable() {    			
			    public void run() {
					// Created on the UI thread, so the handler is bound to that thread's looper,
					// and the tasks later posted to it run there.
					smHandler = new Handler();
					smInappPurchaseObserver = new InappPurchaseObserver(smHandler, smActivity);
					smBillingService = new BillingService();
					smBillingService.setContext(smActivity);
					smPurchaseDatabase = new PurchaseDatabase(smActivity);
					smOwnedItemsCursor = smPurchaseDatabase.queryAllPurchasedItems();
					smActivity.startManagingCursor(smOwnedItemsCursor);
					ResponseHandler.register(smInappPurchaseObserver);
					// The result is kept in supported. On failure a connection toast is shown, but
					// the owned items are still loaded from the local database.
					supported = smBillingService.checkBillingSupported();
					if (supported == false)
						toast(TOAST_CANNOT_CONNECT_ID);
					initializeOwnedItems();
			    }
			});
			doCreate = false;
			initialized = true;
		}
	}

	/**
	 * Pairs with stop: it registers the observer again and reloads the owned items from the
	 * database.
	 */
	public static void restart() {
		if (initialized) {
			ResponseHandler.register(smInappPurchaseObserver);
			initializeOwnedItems();
		}
	}
	
	public static void stop() {
		if (initialized) {
			ResponseHandler.unregister(smInappPurchaseObserver);
		}
	}

	public static void destroy() {
		if (initialized) {
			smPurchaseDatabase.close();
			smBillingService.unbind();
		}
	}

	/**
	 * Keeps the texts in statics so that the activity can read them through the getters when it
	 * builds the confirmation dialog on the UI thread.
	 */
	public static void showConfirmationDialog(String title, String msg, String button1, String button2) {
		smDialogTitle = title;
		smDialogMsg = msg;
		smDialogButtonOK = button1;
		smDialogButtonCancel = button2;
		smActivity.runOnUiThread(new Runnable() {    			
		    public void run() {
		    	smActivity.showDialog(DrawRace2Activity.DIALOG_IAP_CONFIRM);
		    }
		});
	}
	
	public static String getDialogTitle() {
		return smDialogTitle;
	}
	
	public static String getDialogMessage() {
		return smDialogMsg;
	}
	
	public static String getDialogPositiveButton() {
		return smDialogButtonOK;
	}

	public static String getDialogNegativeButton() {
		return smDialogButtonCancel;
	}

	public static void setPurchasingProduct(String item_id) {
		smProductId = item_id;
	}

	public static boolean isProductPurchased(String item_id) {
		return smOwnedItems.contains(item_id);
	}
	
	/**
	 * Returns true only when billing is supported and requestPurchase accepts smProductId, which
	 * setPurchasingProduct must have set before.
	 */
	public static boolean purchaseProduct() {
		boolean startUIActivity = false;
		// Purchase the item
		if (isSupported() == false) {
	    	toast(TOAST_BILLING_NOT_SUPPORTED_ID);
	    } else if (smBillingService.requestPurchase(smProductId, null)) {
	    	startUIActivity = true;
	    }
		return startUIActivity;
	}
	
    /**
     * Records the item in memory, refreshes the managed cursor, notifies native code, and then
     * posts the completion dialog to the UI thread.
     */
    public static void productPurchased(String itemId) {
    	smOwnedItems.add(itemId);
    	smOwnedItemsCursor.requery();
    	
        onPurchase(itemId);
        
        smActivity.runOnUiThread(new Runnable() {    			
		    public void run() {
		    	smActivity.showDialog(DrawRace2Activity.DIALOG_IAP_COMPLETED);
		    }
		});
    }
    
    public static void productRefunded(String itemId) {
        // refunds are not handled
    }
    
    public static void purchaseCanceled() {
    	toast(TOAST_PURCHASE_CANCELED);
    }
    
    public static void purchaseErrorOccured() {
    	toast(TOAST_ERROR_OCCURED);
    }

    public static boolean isPayPerDownloadBuild() {
    	return !MarketplaceConfig.USE_APP_RATER;
    }
    
    public static boolean isSupported() {
    	return supported;
    }
    
    public static void toastNotSupported() {
    	toast(TOAST_BILLING_NOT_SUPPORTED_ID);
    }
    
    private static void toast(int resId) {
        Toast.makeText(smActivity, resId, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Asks the billing service to restore transactions only while the activity's "db_initialized"
     * preference is false; nothing in this class sets that preference.
     */
    public static void restoreDatabase() {
        SharedPreferences prefs = smActivity.getPreferences(Context.MODE_PRIVATE);
        boolean initialized = prefs.getBoolean("db_initialized", false);
        if (!initialized) {
            smBillingService.restoreTransactions();
        }
    }
    
    /**
     * Runs the database query on a new thread, so the caller, usually the UI thread, does not wait
     * on it.
     */
    private static void initializeOwnedItems() {
        new Thread(new Runnable() {
            public void run() {
                doInitializeOwnedItems();
            }
        }).start();
    }
    
    private static void doInitializeOwnedItems() {
        Cursor cursor = smPurchaseDatabase.queryAllPurchasedItems();
        if (cursor == null) {
            return;
        }
        
        final Set<String> ownedItems = new HashSet<String>();
        try {
            // The "_id" column holds the product id; getColumnIndexOrThrow throws if the column is
            // absent.
            int productIdCol = cursor.getColumnIndexOrThrow("_id");
            while (cursor.moveToNext()) {
                String productId = cursor.getString(productIdCol);
                ownedItems.add(productId);
            }
        } finally {
            cursor.close();
        }

        // Add the set of owned items in a single task on the handler's
        // thread to avoid race conditions with the UI thread.
        smHandler.post(new Runnable() {
            public void run() {
                smOwnedItems.addAll(ownedItems);
            }
        });
    }
    
    // native callback
    public static native void onPurchase(String itemId);
}
