package util.googleiap;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dornetor.drawrace2.DrawRace2Activity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The class that responds to service events
 *
 */
public class ResponseHandler {
	
	private static final String TAG = "ResponseHandler";
    
    /**
     * The observer used by the UI.
     */
    private static PurchaseObserver sPurchaseObserver;

    /**
     * App-private file holding purchase state changes that arrived while no observer was
     * registered. It is read and rewritten whole on every change.
     */
    private static final String QUEUE_FILE = "queue_PurchaseStateChange";
    
    /**
     * Round-trips five random items through the queue file and logs the outcome. It replaces
     * whatever was queued and leaves the random items there, so the next register() delivers them.
     * The final result compares only counts; per-item matches are logged.
     */
    public static void testSerialization() {
    	List<PurchaseStateChangeItem> items = new ArrayList<PurchaseStateChangeItem>();
    	Random rand = new Random();
    	Consts.PurchaseState[] states = new Consts.PurchaseState[] {
    			Consts.PurchaseState.CANCELED,
    			Consts.PurchaseState.PURCHASED,
    			Consts.PurchaseState.REFUNDED };
    	
    	for (int j = 0; j < 5; j++) {
	    	PurchaseStateChangeItem item = new PurchaseStateChangeItem();
	    	item.developerPayload = Integer.toString(rand.nextInt());
	    	item.productId = Integer.toString(rand.nextInt());
	    	item.purchaseState = states[rand.nextInt(states.length)];
	    	item.purchaseTime = rand.nextLong();
	    	item.quantity = rand.nextInt();
	    	items.add(item);
    	}
    	
    	Log.w("TEST", "Writing " + items.size());
    	writePurchaseStateChangeItems(items);
    	List<PurchaseStateChangeItem> readItems = readPurchaseStateChangeItems();
    	Log.w("TEST", "Read " + readItems.size());
    	
    	boolean result = items.size() == readItems.size();
    	
    	for (int i = 0; result && i < items.size(); i++) {
    		PurchaseStateChangeItem item1 = items.get(i);
    		PurchaseStateChangeItem item2 = readItems.get(i);
    		
    		boolean itemResult = item1.developerPayload.equals(item2.developerPayload)
    				&& item1.productId.equals(item2.productId)
    				&& item1.purchaseState == item2.purchaseState
    				&& item1.purchaseTime == item2.purchaseTime
    				&& item1.quantity == item2.quantity;
    		
    		Log.w("TEST", "Item " + i + ": " + itemResult);
    	}
    	
    	Log.w("TEST", "Result: " + result);
    }

    /**
     * Reads the item(s) serialized to the queue file.
     * @return List with PurchaseStateChangeItem object(s)
     */
    private static List<PurchaseStateChangeItem> readPurchaseStateChangeItems() {
    	// Never returns null. A missing or unreadable file yields the items read so far, possibly
    	// none.
    	List<PurchaseStateChangeItem> items = new ArrayList<PurchaseStateChangeItem>();
    	try {
    		ObjectInputStream in = new ObjectInputStream(
        			DrawRace2Activity.context.openFileInput(QUEUE_FILE));
			try {
				// The loop normally ends when readObject throws EOFException at end of stream.
				// That is caught below as an IOException and logged, and the collected items are
				// still returned.
				while (true) {
					Object o = in.readObject();
					if (o == null) break;
					if (o instanceof PurchaseStateChangeItem) {
						items.add((PurchaseStateChangeItem)o);
					} else {
						Log.e(TAG, "Object read from stream is not of expected type: " + o.getClass().getName());
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Reading object stream failed: " + e.getMessage());
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Reading object stream failed: " + e.getMessage());
    	}
    	return items;
    }
    
    /**
     * Writes the (supplied) item(s) to the queue file.
     * @param items The item(s) to write
     */
    private static void writePurchaseStateChangeItems(List<PurchaseStateChangeItem> items) {
		try {
			// MODE_PRIVATE replaces any existing file, so the list passed in becomes the whole
			// queue. An empty list leaves only a stream header, which reads back as no items.
			// Write failures are only logged.
			ObjectOutputStream out = new ObjectOutputStream(
	    			DrawRace2Activity.context.openFileOutput(QUEUE_FILE, Context.MODE_PRIVATE));
			for (int i = 0; i < items.size(); i++) {
				out.writeObject(items.get(i));
			}
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "Writing object stream failed: " + e.getMessage());
		}
    }

    /**
     * Queues a change of item purchase state to the queue file while no observer is registered.
     */
    private static void savePurchaseStateChangeData(Consts.PurchaseState aPurchaseState, String aProductId, int aQuantity, long aPurchaseTime, String aDeveloperPayload) {
    	// Read-modify-write of the whole file. The only caller holds the ResponseHandler.class
    	// lock, the same one register() takes, so a change cannot slip in between register()
    	// reading and clearing the file.
    	List<PurchaseStateChangeItem> items = readPurchaseStateChangeItems();
    	PurchaseStateChangeItem item = new PurchaseStateChangeItem();
    	item.quantity = aQuantity;
    	item.purchaseState = aPurchaseState;
    	item.productId = aProductId;
    	item.purchaseTime = aPurchaseTime;
    	item.developerPayload = aDeveloperPayload;
    	items.add(item);
    	writePurchaseStateChangeItems(items);
    }
    
    /**
     * Registers an observer and delivers the queued purchase state changes to it.
     * @param observer The PurchaseObserver object to register
     */
    public synchronized static void register(PurchaseObserver observer) {
        // Delivered on the caller's thread through onPurchaseStateChange. Live changes go through
        // postPurchaseStateChange instead.
        sPurchaseObserver = observer;
        List<PurchaseStateChangeItem> items = readPurchaseStateChangeItems();
        for (int i = 0; i < items.size(); i++) {
        	PurchaseStateChangeItem item = items.get(i);
	        sPurchaseObserver.onPurchaseStateChange(
	        		item.purchaseState, item.productId, item.quantity, item.purchaseTime, item.developerPayload);
        }
        // The file is cleared only after every item was delivered. If the observer throws, all
        // items stay queued and are delivered again on the next register().
        items.clear();
        writePurchaseStateChangeItems(items);
    }
    
    /**
     * Clears the observer whatever argument is passed.
     */
    public synchronized static void unregister(PurchaseObserver observer) {
        sPurchaseObserver = null;
    }

    /**
     * Passes the billing support result to the observer.
     */
    public static void checkBillingSupportedResponse(boolean supported) {
        // Without an observer this result is dropped; only purchase state changes are queued.
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onBillingSupported(supported);
        }        	
    }

    /**
     * Asks the observer to launch the Buy Page activity for the in-app purchase of an item.
     * @param pendingIntent The PendingIntent for launching the activity
     * @param intent The Intent object with purchase information
     */
    public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
    	if (sPurchaseObserver != null) {
    		sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
    	}
    }

    /**
     * Starts a thread to modify the database as a response to transaction information.
     * @param aContext Reference to the Context
     * @param aPurchaseState The new state for the in-app purchased item: PURCHASED, CANCELED, REFUNDED
     * @param aProductId The product id of the item
     * @param aOrderId The order id of the transaction for this item
     * @param aPurchaseTime  The time stamp of the purchase
     * @param aDeveloperPayload The developer-supplied payload string that was sent for this purchase
     */
    public static void purchaseResponse(final Context aContext,
            final Consts.PurchaseState aPurchaseState, final String aProductId, final String aOrderId, final long aPurchaseTime, final String aDeveloperPayload) {

    	// The database update runs off the calling thread. The quantity it returns is what the
    	// observer receives or what gets queued.
    	new Thread(new Runnable() {
            public void run() {
                // Update the database.
                PurchaseDatabase db =
                        new PurchaseDatabase(aContext);
                int quantity = db.updatePurchase(
                		aOrderId, aProductId, aPurchaseState, aPurchaseTime, aDeveloperPayload);
                db.close();

                // Deciding between delivery and queueing under this lock means each change is
                // handled exactly one way. The lock is taken after the database work, so a slow
                // update does not hold up register().
                synchronized (ResponseHandler.class) {
	                // Inform the given observer about changes in the purchase/refund state.
	                if (sPurchaseObserver != null) {
		                sPurchaseObserver.postPurchaseStateChange(
		                		aPurchaseState, aProductId, quantity, aPurchaseTime, aDeveloperPayload);
	                } else {
                    	savePurchaseStateChangeData(aPurchaseState, aProductId, quantity, aPurchaseTime, aDeveloperPayload);
	                }
                }
            }
        }).start();
    }
    
    
    /**
     * Passes the response to a purchase request to the observer.
     * @param aContext Reference to the Context
     * @param aRequest The purchase request
     * @param aResponseCode Server side result code
     */
    public static void responseCodeReceived(Context aContext,
    		BillingService.RequestPurchase aRequest,
            Consts.ResponseCode aResponseCode) {
    	if (sPurchaseObserver != null) {
    		sPurchaseObserver.onRequestPurchaseResponse(aRequest, aResponseCode);
    	}
    }

    /**
     * Passes the response to a restore transactions request to the observer.
     * @param aContext Reference to the Context
     * @param aRequest The restore transactions request
     * @param aResponseCode Server side result code
     */
    public static void responseCodeReceived(Context aContext,
    		BillingService.RestoreTransactions aRequest,
            Consts.ResponseCode aResponseCode) {
    	if (sPurchaseObserver != null) {
    		sPurchaseObserver.onRestoreTransactionsResponse(aRequest, aResponseCode);
    	}
    }
    
}
