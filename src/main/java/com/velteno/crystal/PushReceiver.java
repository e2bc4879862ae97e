package com.velteno.crystal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velteno.crystal.utils.DLog;

import java.util.Set;

/**
 * This class received push notifications from C2DM
 *
 */
public class PushReceiver extends BroadcastReceiver {

    /**
     * Registration intent
     */
    private static final String INTENT_REGISTER = "com.google.android.c2dm.intent.REGISTER";

    /**
     * Unregistration intent
     */
    private static final String INTENT_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";

    /**
     * Intent that indicates the device has registered
     */
    private static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    /**
     * Intent that indicates this device has received a message
     */
    private static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Sender Extra (for the start of the intent / part 1 of intent)
     */
    private static final String EXTRA_SENDER = "sender";

    /**
     * Who the intent is coming from.
     */
    private static final String SENDER = "push-sender@sender.example";

    /**
     * App extra (for the start of the intent / part 1 of intent)
     */
    private static final String EXTRA_APP = "app";

    /**
     * Registration id extra. This is used when the intent for a registration is
     * received.
     */
    private static final String EXTRA_REGISTRATION_ID = "registration_id";

    /**
     * Error extra. Present if the registration has failed.
     */
    private static final String EXTRA_ERROR = "error";

    /**
     * Message href extra value.
     */
    private static final String  EXTRA_MESSAGE_HREF = "href";

    /**
     * Message alert extra value.
     */
    private static final String EXTRA_MESSAGE_ALERT = "alert";

    /**
     * Register this device. This should be called from the app activity (or
     * just extend the base activity for Crystal)
     */
    public static void register(Context context) {

        // Create the intent
        Intent registrationIntent = new Intent(INTENT_REGISTER);
        // The push service's package: a service intent must name one from Android 5 on.
        registrationIntent.setPackage("com.google.android.gsf");

        // Extra for app id
        registrationIntent.putExtra(EXTRA_APP,
                PendingIntent.getBroadcast(context, 0, new Intent(), 0));

        // Who the intent is from, the C2DM sender id
        registrationIntent.putExtra(EXTRA_SENDER, SENDER);

        // Without the push permission, startService throws SecurityException. It is logged here,
        // registration is skipped, and the caller is never told.
        try {
            if (DLog.isInfoLoggingEnabled())
                DLog.info("PushReceiver", "PushReceiver::register - Registering for push notifications");

            context.startService(registrationIntent);
        }
        catch (SecurityException securityException) {
            if (DLog.isErrorLoggingEnabled())
                DLog.error("Crystal", "PushReceiver::register - Not got permission to register for push notifications", securityException);
        }

    }

    /**
     * Push intent received
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the registration and receive actions are handled; any other action is ignored.
        if (DLog.isInfoLoggingEnabled())
            DLog.info("PushReceiver", "onReceive, handling push notification");

        // Handle a push registration
        if (intent.getAction().equals(INTENT_REGISTRATION)) {
            if (DLog.isInfoLoggingEnabled())
                DLog.info("PushReceiver", "PushReceiver::onReceive, handling push notification registration");

            handleRegistration(context, intent);
        }

        // Handle a push
        else if (intent.getAction().equals(INTENT_RECEIVE)) {
            if (DLog.isInfoLoggingEnabled())
                DLog.info("PushReceiver", "PushReceiver::onReceive, handling push notification message");

            handleMessage(context, intent);
        }
    }

    /**
     * Handles registration. Takes the key send as a result of registering and
     * passes it to the crystal server, or stores it until the session is initialised.
     * 
     * @param intent
     *            The intent carrying the C2DM registration id
     */
    private void handleRegistration(Context context, Intent intent) {

        // If the error extra is present, the id is ignored and nothing is posted or stored.
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(EXTRA_ERROR);

        // Check the error exists
        if (error != null) {

            // Log the error
            if (DLog.isInfoLoggingEnabled())
                DLog.info("PushReceiver", "PushReceiver::handleRegistration, error registering, extra error is null");

        } else {
            //Check the registration id exists
            if (registrationId != null) {

                // Log the push registration id
                if (DLog.isInfoLoggingEnabled())
                    DLog.info("PushReceiver", "PushReceiver::handleRegistration, registering with id " + registrationId);

                // Check the private session has been initialised
                if (PrivateSession.sharedInstance().sessionInitialised()) {

                    // When the session is ready, the token is posted now; otherwise it is only
                    // kept in preferences.
                    if (DLog.isInfoLoggingEnabled())
                        DLog.info("PushReceiver", "PushReceiver::handleRegistration - Registered Push Receiver");

                    //Post the device token
                    PrivateSession.sharedInstance().postDeviceToken(registrationId);
                }
                else {
                    // Indicate c2dm key is being stored
                    if (DLog.isInfoLoggingEnabled())
                        DLog.info("PushReceiver", "PushReceiver::handleRegistration Storing c2dm key until app starts");

                    // Store the key. Do this using the package name as a suffix to ensure it is set per package
                    Context appContext = context.getApplicationContext();
                    String contextSuffix = appContext.getPackageName();
                    CrystalPreferences prefs = new CrystalPreferences(context, contextSuffix);
                    prefs.setC2dmKey(registrationId);
                }
            }
        }

    }

    /**
     * Handles the message being received.
     * 
     * @param intent
     *            The intent containing the contents of the message
     */
    private void handleMessage(Context context, Intent intent) {

        // Extract the extras
        String href         = intent.getStringExtra(EXTRA_MESSAGE_HREF);
        String alert        = intent.getStringExtra(EXTRA_MESSAGE_ALERT);
        if (DLog.isInfoLoggingEnabled())
            DLog.info("PushReceiver", "PushReceiver::handleMessage");

        // Check the private session is initialied
        if (PrivateSession.sharedInstance().sessionInitialised()) {

            if (DLog.isInfoLoggingEnabled())
                DLog.info("PushReceiver", "PushReceiver::handleMessage - Passing responsibility to the PrivateSession");



            // pass it to the private session
            PrivateSession.sharedInstance().receivedNotification(href, alert);

        } else {

            if (DLog.isInfoLoggingEnabled())
                DLog.info("PushReceiver", "PushReceiver::handleMessage - App not running, place icon in status bar");

            /* The host app package is taken from the intent's only category. The
             * notification icon is the drawable called crystal_icon in that package,
             * so the app needs to add this icon to its resources. */
            String appPack = null;
            // The package is taken only when there is exactly one category. With none or several,
            // appPack stays null for both the icon lookup and the preferences.
            Set<String> categories = intent.getCategories();
            if (categories.size() == 1) {
                Object[] cats = categories.toArray();
                appPack = (String)cats[0];
            }
            
            // getIdentifier returns 0 when no drawable called crystal_icon exists in that package.
            int targetIconId = context.getResources().getIdentifier("crystal_icon", "drawable", appPack);
            
            long when = System.currentTimeMillis();

            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            String tickerText = "Incoming Challenge";
            // Any href starting with "challenge_results" gets the result ticker; every other href
            // keeps the challenge ticker.
            if(href.startsWith("challenge_results")) {
                tickerText = "Incoming Challenge Result";
            }

            Notification notification = new Notification(targetIconId, tickerText, when);

            //Pull out the values used for constructing the Crystal deep link
            CrystalPreferences prefs = new CrystalPreferences(context, appPack);
            String game_id = prefs.getAppId();
            
            //Build the Crystal deep link
            String crystal_url = "crystal-" + game_id + "://" + href;

            Intent notificationIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(crystal_url));
            // This marks the launch as coming from a push notification.
            notificationIntent.putExtra("PushNotification", true);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            
            //Use a integer based on the game id as the notification id
            long game_id_long = Long.parseLong(game_id);
            // Masking with all bits set leaves the value unchanged, and the int cast keeps the low
            // 32 bits. For example, app id 4294967298 gives notification id 2. The app id must
            // parse as a long.
            long mask = ~0L;
            int notification_id = (int)(mask & game_id_long);

            notification.setLatestEventInfo(context, tickerText, alert, contentIntent);

            // The same app id always gives the same notification id, so a new push replaces the
            // previous notification instead of adding another.
            mNotificationManager.notify(notification_id, notification);
        }
    }
}
