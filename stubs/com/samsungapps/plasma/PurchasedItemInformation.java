package com.samsungapps.plasma;

/** Stand-in for the Samsung store's in-app purchase library (the store is not here): a bought item. */
public class PurchasedItemInformation {
    private final String itemId;

    PurchasedItemInformation(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
