package util.googleiap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the purchase history (one row per order) and the items owned (the product id in column
 * _id, with the quantity that the PURCHASED orders give).
 */
public class PurchaseDatabase {
    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;
    private static final String PURCHASE_HISTORY_TABLE = "history";
    private static final String PURCHASED_ITEMS_TABLE = "purchased";

    private final DatabaseHelper mDatabaseHelper;
    private final SQLiteDatabase mDb;

    public PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        // Opening writable here creates the tables on first use; the owner must call close().
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        mDatabaseHelper.close();
    }

    public Cursor queryAllPurchasedItems() {
        return mDb.query(PURCHASED_ITEMS_TABLE, new String[] { "_id", "quantity" }, null, null, null, null, null);
    }

    /**
     * Records the order and updates the owned quantity of its product.
     * @return the quantity of the product now owned
     */
    public synchronized int updatePurchase(String orderId, String productId,
            Consts.PurchaseState purchaseState, long purchaseTime, String developerPayload) {
        // synchronized, so the write and recount of one call are not mixed with another's.
        ContentValues order = new ContentValues();
        // The order id is the key, so a later state for the same order replaces its row instead of
        // adding one.
        order.put("_id", orderId);
        order.put("productId", productId);
        order.put("state", purchaseState.ordinal());
        order.put("purchaseTime", purchaseTime);
        order.put("developerPayload", developerPayload);
        mDb.replace(PURCHASE_HISTORY_TABLE, null, order);

        // The quantity is recounted from the history, not incremented. Two PURCHASED orders give
        // 2, and a later REFUNDED state for one of them gives 1.
        Cursor cursor = mDb.query(PURCHASE_HISTORY_TABLE, new String[] { "_id" }, "productId=? AND state=?",
                new String[] { productId, Integer.toString(Consts.PurchaseState.PURCHASED.ordinal()) },
                null, null, null);
        int quantity;
        try {
            quantity = cursor.getCount();
        } finally {
            cursor.close();
        }

        // With no PURCHASED order left, the item row is removed rather than kept at quantity 0.
        if (quantity == 0) {
            mDb.delete(PURCHASED_ITEMS_TABLE, "_id=?", new String[] { productId });
        } else {
            ContentValues item = new ContentValues();
            item.put("_id", productId);
            item.put("quantity", quantity);
            mDb.replace(PURCHASED_ITEMS_TABLE, null, item);
        }
        return quantity;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // state holds PurchaseState ordinals, which is why their order must match the store's.
            db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE + " (_id TEXT PRIMARY KEY, state INTEGER, "
                    + "productId TEXT, developerPayload TEXT, purchaseTime INTEGER)");
            db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE + " (_id TEXT PRIMARY KEY, quantity INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
