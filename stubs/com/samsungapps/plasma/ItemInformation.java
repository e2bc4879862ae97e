package com.samsungapps.plasma;

/** Stand-in for the Samsung store's in-app purchase library (the store is not here): an item of the group. */
public class ItemInformation {
}
