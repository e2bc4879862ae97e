package com.google.android.c2dm;

import android.content.Context;

/**
 * Stand-in for the C2DM client library (an outside push service): the registration id is what the
 * push service stored in the app's preferences, "" before registration.
 */
public class C2DMessaging {
    public static final String PREFERENCE = "com.google.android.c2dm";
    public static final String REGISTRATION_ID = "dm_registration";

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString(REGISTRATION_ID, "");
    }
}
