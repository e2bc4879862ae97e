package com.samsungapps.plasma;

/** Stand-in for the Samsung store's in-app purchase library (the store is not here): a started purchase. */
public class PurchaseTicket {
}
