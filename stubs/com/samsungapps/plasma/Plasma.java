package com.samsungapps.plasma;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the Samsung store's in-app purchase library (the store is not here). It answers
 * through the listener at once. Nothing is paid: a purchase ends in status 100 (canceled) and no
 * item is purchased, unless a test's own call to pay() says the user paid for it.
 */
public class Plasma {
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_CANCEL = 100;
    private static final Set<String> paidItems = new LinkedHashSet<String>();

    private PlasmaListener listener;

    public Plasma(String itemGroupId, Activity activity) {
    }

    /** A test's own call: the user has paid for this item. */
    public static void pay(String itemId) {
        paidItems.add(itemId);
    }

    /** Where each test starts: no item is paid. */
    public static void reset() {
        paidItems.clear();
    }

    public void setPlasmaListener(PlasmaListener listener) {
        this.listener = listener;
    }

    public void setDeveloperFlag(int flag) {
    }

    public void requestItemInformationList(int transactionId, int startNumber, int endNumber) {
        // Always an empty list, unlike Plasma, which lists the group's items from the store.
        listener.onItemInformationListReceived(transactionId, STATUS_SUCCESS, new ArrayList<ItemInformation>());
    }

    public void requestPurchasedItemInformationList(int transactionId, int startNumber, int endNumber) {
        ArrayList<PurchasedItemInformation> items = new ArrayList<PurchasedItemInformation>();
        for (String itemId : paidItems) items.add(new PurchasedItemInformation(itemId));
        listener.onPurchasedItemInformationListReceived(transactionId, STATUS_SUCCESS, items);
    }

    public void requestPurchaseItem(int transactionId, String itemId) {
        listener.onPurchaseItemInitialized(transactionId, STATUS_SUCCESS, new PurchaseTicket());
        boolean paid = paidItems.contains(itemId);
        listener.onPurchaseItemFinished(transactionId, paid ? STATUS_SUCCESS : STATUS_CANCEL,
                paid ? new PurchasedItemInformation(itemId) : null);
    }
}
