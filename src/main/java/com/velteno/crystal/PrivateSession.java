/*
 * Keeps one process-wide session that connects a game to the Crystal service. init builds the data
 * store, network checks, fetch manager, player, achievement and social helpers, close tears them
 * down, and the accessors hand them to other classes. A per-minute timer counts session minutes on
 * the handler thread, and clockSessionMinutes uses that count to decide when to queue an analytics
 * post. Analytics state is saved in the data store's analytics dictionary so the next launch can
 * resume or close the previous session. Other paths open the phone or tablet UI on a tab, sign
 * requests with headers and a hashed secret, post challenge results, offers and push tokens, and
 * queue popups so only one shows at a time. init must run before most members, since they
 * dereference the fields it sets.
 */
package com.velteno.crystal;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.velteno.crystal.utils.ServerUtils;
import com.velteno.crystal.http.AsyncHttpManager;
import com.velteno.crystal.http.FetchManager;
import com.velteno.crystal.http.FetchManagerResourceStatus;
import com.velteno.crystal.http.Reachability;
import com.velteno.crystal.http.ReachabilityStatus;
import com.velteno.crystal.market.MarketNotificationService;
import com.velteno.crystal.serverdata.AbstractServerData;
import com.velteno.crystal.serverdata.AnalyticData;
import com.velteno.crystal.serverdata.DeviceToken;
import com.velteno.crystal.serverdata.FetchPriority;
import com.velteno.crystal.serverdata.NullPost;
import com.velteno.crystal.serverdata.UIDescription;
import com.velteno.crystal.ui.CrystalUserInterfaceType;
import com.velteno.crystal.ui.activities.GlobalNavigationActivity;
import com.velteno.crystal.ui.restorable.IRestorableUi;
import com.velteno.crystal.ui.theming.Theming;
import com.velteno.crystal.ui.viewgroups.AchievementPopup;
import com.velteno.crystal.ui.viewgroups.ModalView;
import com.velteno.crystal.ui.viewgroups.interfaces.IAchievementPopupDelegate;
import com.velteno.crystal.ui.viewgroups.interfaces.IModalViewDelegate;
import com.velteno.crystal.ui.viewgroups.padTab.PadTab;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.FileUtils;
import com.velteno.crystal.utils.HardwareUtils;
import com.velteno.crystal.utils.NotificationUtils;
import com.velteno.crystal.utils.StringUtils;
import com.facebook.android.Facebook;
import com.sugree.twitter.Twitter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateSession implements IAchievementPopupDelegate, IModalViewDelegate, NotificationReceiver,
        ThemingDelegate
{
    /**
     * Tab identifiers passed as uiType to activateCrystalUi and activateCrystalUiOnTab, and from
     * there to the navigation UI as its preload tab.
     */
    public final static String PRIVATE_SESSION_NAV_CONTROLLER_TAB_ID_PROFILE = "profiletab";
    public final static String PRIVATE_SESSION_NAV_CONTROLLER_TAB_ID_OFFER_WALL = "offerwalltab";
    public final static String PRIVATE_SESSION_NAV_CONTROLLER_TAB_ID_CHALLENGES = "challengestab";
    public final static String PRIVATE_SESSION_NAV_CONTROLLER_TAB_ID_ACHIEVEMENTS = "achievementstab";
    public final static String PRIVATE_SESSION_NAV_CONTROLLER_TAB_ID_LEADER_BOARD = "leaderboardtab";
    public final static String PRIVATE_SESSION_NAV_CONTROLLER_TAB_ID_GIFTING = "giftingtab";
    /**
     * Keys of the data store's analytics dictionary. updateDataStoreAnalytics writes all of them,
     * and initialiseAnalyticsSession reads them back on the next start to rebuild the previous
     * session's figures.
     */
    private final static String KClientSessionId = "clientsessionid";
    private final static String KCurrentSessionMinutes = "currentsessionmins";
    private final static String KCurrentSessionInterval = "lastsessioninterval";
    private final static String KPreviousSessionInterval = "analyticsprevsessioninterval";
    private final static String KPreviousSessionMinutes = "analyticsprevioussessionmins";
    private final static String KPreviousSessionStartTime = "lastsessionstarttime";
    private final static String KPreviousAnalyticsSessionId = "lastanalyticssessionid";
    private final static String KLastSessionDataInterval = "lastsessiondatainterval";
    private final static String KPostedFinalSessionDataOnExit = "postedfinalsessiondataonexit";
    private final static String KCurrentAnalyticsPostIdx = "analyticssessionidx";
    private final static String KCurrentAnalyticsImpressions = "impressions";
    /**
     * Form field names filled in by addCommonFieldsToFormModel.
     */
    private final static String KFormFieldLongitude = "crystal-longitude";
    private final static String KFormFieldLatitude = "crystal-latitude";
    private final static String KFormFieldRememberMe = "_spring_security_remember_me";
    /**
     * Appended to every string that is hashed for the secret header, challenge results and offers,
     * so changing it changes every signature the server receives.
     */
    private final static String KFacebookAppId = "YOUR_FACEBOOK_APP_ID";
    private final static String KSecretKey2 = "YOUR_SECRET_SALT";
    /**
     * File in the app's private files directory that holds "<uuid>_<deviceId>". initialiseIds
     * writes it and initialiseDeviceIdsFromFile parses it.
     */
    private final static String ID_FILE = "id.id";

    static
    {
        // Runs once when the class loads and enables debug logging for every tag.
        DLog.allowTag("*");
    }

    /**
     * Created eagerly when the class loads. The private constructor stops other code from making a
     * second instance, so all fields below are shared across the process.
     */
    private static final PrivateSession _sharedInstance = new PrivateSession();

    public static PrivateSession sharedInstance()
    {
        return _sharedInstance;
    }

    private MarketType _marketType;
    private String _gamePackageName;
    private Context _context;
    private String _appId;
    /**
     * Weak references, so the session does not keep the window or navigation controller alive.
     * get() returns null once the referent is collected.
     */
    private WeakReference<Window> _appWnd;
    private WeakReference<NavigationController> _rootNavActivity;
    private CrystalDelegate _delegate;
    /**
     * Created in init on the calling thread. runOnMainThread and cancelMainThreadItem post to and
     * remove from this handler, so their work runs on whichever thread called init.
     */
    private Handler _handler;

    private double _version;
    private int _currentTheme;
    private LoginHandler _loginHandler;
    private FetchManager _fetchManager;
    private Timer _timer;
    /**
     * Minutes the timer has counted in the current analytics session. initialiseAnalyticsSession
     * resets it to 0 and everyMinute increments it.
     */
    private int _currentSessionMinutes;
    /**
     * Session length read at start from KCurrentSessionMinutes, meaning the length of the session
     * that was current when the dictionary was last saved. It is -1 when that key is missing.
     */
    private int _currentSessionLastSessionMinutes;
    private String _analyticsCurrentSessionId;
    /**
     * Non-null while the previous session's data still has to be posted. "-1" marks an update
     * start. postPreviousSessionAnalyticsData clears it, and isFinalSessionPost,
     * currentSessionDuration and currentSessionStartTimestamp choose their result from it.
     */
    private String _analyticsPreviousSessionId;
    private int _currentSessionPostIndex;
    private double _currentSessionStartTimestamp;
    private double _previousSessionStartTimestamp;
    /**
     * Minutes between the timestamp saved under KCurrentSessionInterval and the start of this
     * analytics session, or -1 when nothing was saved.
     */
    private long _currentSessionMinsSinceLastSession;
    private int _lastSessionMinutes;
    private int _minutesSinceLastSession;
    private long _minutesSinceLastSessionData;
    /**
     * Epoch milliseconds of the last analytics post, or of session initialisation. It is saved
     * under KLastSessionDataInterval and read back by minutesSinceLastSessionData.
     */
    private long _lastAnalyticsPostTime;
    /**
     * Set by the thresholds in clockSessionMinutes or by analyticsDidBecomeActive. The next
     * clockSessionMinutes call posts and clears it.
     */
    private boolean _postCurrentSessionAnalytics;
    private String _deviceId;
    private String _secretKey;
    private AsyncHttpManager _asyncHttp;
    private boolean _inAppPurchaseSupported;
    private boolean _facebookDoLogoutRefresh;
    private boolean _twitterDoLogoutRefresh;
    private boolean _userWasAskedForFacebookInput;
    private CrystalPlayer _player;
    private CrystalVirtualGoods _virtualGoods;
    private CrystalLeaderboards _leaderboards;
    private CrystalAchievements _achievements;
    private AchievementBuffer _achievementBuffer;
    private DataStore _dataStore;
    private Reachability _reachability;
    private RelativeLayout _activeLayout;
    private MarketNotificationService _marketService;
    private CrystalUserInterfaceType _activeUserInterfaceType = CrystalUserInterfaceType.None;
    private boolean _displayingPopup = false;
    /**
     * FIFO of popups waiting while one is on screen. It is guarded, together with
     * _displayingPopup, by synchronized(this).
     */
    private ArrayList<InternalPopupDetails> _awaitingPopups = new ArrayList<InternalPopupDetails>();
    private boolean _sessionInitialised = false;
    private WeakReference<IAttachableUserInterfaceDelegate> _attachableUserInterfaceDelegate;
    private WeakReference<Activity> _currentActivity = null;
    private Location _currentLocation;
    private boolean _optOutOfAnalytics = false;
    private LocationWatcher _locWatcher;
    /**
     * Cached value of the x-crystal-secret header. close clears it, so the next init and request
     * recompute it.
     */
    private String _secret;
    /**
     * Challenge result kept while the results dialog is open, so buttonPressed can post it after
     * the user answers.
     */
    private double _pendingResult;
    private Facebook _facebook;
    private Twitter _twitter;
    /**
     * Records which dialog buttonPressed is answering. Any state other than the two challenge
     * states ignores presses.
     */
    private ModalDialogState _dialogState;
    /**
     * Set by every init. The first activateMainUiOnTab that finds a connection clears the fetch
     * manager's data and resets the flag.
     */
    private boolean _shouldClearFetchManagerOnStartup;

    /**
     * Full crystal-scheme URI the app was launched with. The first activation of the challenges
     * tab consumes it.
     */
    private String _pendingIncomingUrl;
    private UUID _uuid = null;
    private ArrayList<Integer> _orientationList;
    /**
     * True only until the first init. close does not reset it, so a later init in the same process
     * does not start a new analytics session.
     */
    private boolean _initialiseAnalytics = true;

    /**
     * Fires on the Timer's own thread and hops to the handler thread, so everyMinute and the data
     * store writes behind it run where the rest of the session runs.
     */
    public class EveryMinuteHandler extends TimerTask
    {
        @Override
        public void run()
        {
            runOnMainThread(new Runnable()
            {
                public void run()
                {
                    everyMinute();

                }
            });
        }
    }

    /**
     * Title and body of a popup held in _awaitingPopups until the current popup finishes.
     */
    private class InternalPopupDetails
    {
        private String _title;
        private String _body;

        public InternalPopupDetails(String title, String body)
        {
            _title = title;
            _body = body;
        }

        public String body()
        {
            return _body;
        }

        public String title()
        {
            return _title;
        }
    }

    /**
     * Private, so _sharedInstance is the only instance.
     */
    private PrivateSession()
    {
    }

    /**
     * Phone path for opening the UI. The method clears the fetch manager once per init if there is
     * a connection and marks the navigation activity active. It then stores the tab and URL as
     * static preloads, hides the soft keyboard, starts GlobalNavigationActivity, and restarts
     * posting and location updates.
     */
    private void activateMainUiOnTab(String uiType, String initString, boolean shouldAnimate)
    {
        // Without a connection the flag stays set, so the clear happens on the first activation
        // that has one.
        if(_shouldClearFetchManagerOnStartup && sharedInstance().reachability().status() != ReachabilityStatus.NoConnection)
        {
            sharedInstance().fetchManager().clearData(false);

            //Set to false to make sure this is only ever run once per init cycle.
            _shouldClearFetchManagerOnStartup = false;
        }

        uiHasBeenActivated(CrystalUserInterfaceType.GlobalNavigationActivity);

        // The preload values go through static setters on GlobalNavigationActivity rather than
        // intent extras, and they are set before the activity is started.
        GlobalNavigationActivity.setPreloadTab(uiType);
        GlobalNavigationActivity.setPreloadUrl(initString);

        if(_appWnd.get() != null)
            hideSip(_appWnd.get());

        Intent intent = new Intent(context(), GlobalNavigationActivity.class);
        context().startActivity(intent);

        _fetchManager.startPosting();
        _locWatcher.startUpdating();
    }

    /**
     * Called on resume. If more than 30 minutes have passed since the last post, or the saved
     * state says the final data was posted on exit, a new analytics session starts and the
     * previous data is posted. Otherwise the timer restarts and a post is flagged. Example: back
     * after 45 minutes gives a new session, back after 10 continues the current one.
     */
    private void analyticsDidBecomeActive()
    {
        long minutesSincePost = minutesSinceLastSessionData();

        if(DLog.isDebugLoggingEnabled())
            DLog.debug("Crystal", "Private Session - Analytic Data - Analytic Session became active, been inactive for: " + minutesSincePost);

        boolean postedDataOnExit = false;
        try
        {
            // A missing store, dictionary or key leaves postedDataOnExit false, and a read error
            // leaves it false as well.
            if((_dataStore != null) && (_dataStore.analyticsDictionary() != null) && _dataStore.analyticsDictionary().has(KPostedFinalSessionDataOnExit))
                postedDataOnExit = _dataStore.analyticsDictionary().getBoolean(KPostedFinalSessionDataOnExit);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        if((minutesSincePost > 30) || postedDataOnExit)
        {
            if(DLog.isDebugLoggingEnabled())
                DLog.debug("Crystal", "Private Session - Analytic Data - Starting a new Analytic Session due to analytics becoming active");

            initialiseAnalyticsSession(true);

            // initialiseAnalyticsSession has just reloaded _analyticsPreviousSessionId, so this is
            // the step that posts the session that has just ended.
            prepareAnalyticsDataForPosting();
        }
        else
        {
            // Reticking the time length here prevents the difference between the session time stamp and the current time
            // increasing until a minute has passed and the every minute handler fires again.
            setupAnalyticsTimer(0);

            if(DLog.isDebugLoggingEnabled())
                DLog.debug("Crystal", "Private Session - Analytic Data - Scheduling a new Analytics post due to analytics becoming active");

            _postCurrentSessionAnalytics = true;
        }
    }

    /**
     * Called each minute with the running count, and once when the timer is set up. With a UI
     * active, a positive count and no post pending, it flags a post when the last post is over 30
     * minutes old, when it is 16 to 30 minutes old with usage data waiting, or when the gap is
     * negative. Example: 20 minutes and no ready data gives no post, while 31 minutes gives a
     * post. It then saves the session length, timestamp and dictionary.
     */
    private void clockSessionMinutes(int sessionMinutes)
    {
        // Post thresholds are only checked while a Crystal ui is active
        if((isCrystalUiActive() != CrystalUserInterfaceType.None) && (sessionMinutes > 0) && !_postCurrentSessionAnalytics)
        {
            // This is 0 when no post time was ever saved, so a fresh store never meets these
            // thresholds.
            long minutesSincePost = minutesSinceLastSessionData();

            if(minutesSincePost > 15)
            {
                if(minutesSincePost > 30)
                {
                    if(DLog.isInfoLoggingEnabled())
                        DLog.info("Crystal", "clockSessionMinutes - Scheduling analytics post - mins since last post exceeded threshold: " + minutesSincePost);

                    _postCurrentSessionAnalytics = true;
                }
                else
                {
                    if(_dataStore.readyToGoUsageData() != null)
                    {
                        if(DLog.isInfoLoggingEnabled())
                            DLog.info("Crystal", "clockSessionMinutes - Scheduling analytics post - usage data waiting");

                        _postCurrentSessionAnalytics = true;
                    }
                }
            }
            else if((minutesSincePost < 0))
            {
                // A negative difference means the clock has been changed back since the last post.
                if(DLog.isInfoLoggingEnabled())
                    DLog.info("Crystal", "clockSessionMinutes - Scheduling analytics post - clock change? Mins since last post: " + minutesSincePost);

                //set this to force a post of analytic data.
                _postCurrentSessionAnalytics = true;
            }
        }

        // A flag set elsewhere, for example by analyticsDidBecomeActive, is posted here even when
        // no Crystal UI is active.
        if(_postCurrentSessionAnalytics)
        {
            postCurrentSessionAnalyticsData();

            _postCurrentSessionAnalytics = false;
        }

        // Saved on every tick so the next launch's initialiseAnalyticsSession can work out how
        // long ago this run last ticked.
        _dataStore.setCurrentSessionLength(sessionMinutes);
        _dataStore.setSessionTimeStamp(new Date());

        // The file is written only when the dictionary update did not fail.
        if(updateDataStoreAnalytics(false))
            _dataStore.writeAnalyticsToFile();
    }

    /**
     * Builds an AnalyticData from current state through populateWithCurrentData, points it at the
     * analytics endpoint and queues it. posting is restarted first so the queued item is sent.
     * With opt-out set, both the post and the post-time update are skipped.
     */
    private void doPostAnalyticData()
    {
        if(!_optOutOfAnalytics)
        {
            _fetchManager.startPosting();

            AnalyticData data = new AnalyticData();
            data.populateWithCurrentData();
            data.setUrl(ServerUtils.CRYSTAL_SERVER + "/crystal/analytics");

            _fetchManager.scheduleDataForPost(data);

            // Only one item is posted, so the time is updated once.
            _lastAnalyticsPostTime = new Date().getTime();
        }
        else
        {
            if(DLog.isDebugLoggingEnabled())
                DLog.debug("Crystal", "Private Session - Analytic Data - User opted out of analytics.");
        }
    }

    /**
     * Increments before clocking, so the first tick after a restart reports one more minute than
     * before.
     */
    private void everyMinute()
    {
        _currentSessionMinutes++;

        clockSessionMinutes(_currentSessionMinutes);
    }

    /**
     * Makes a new random UUID on every call and takes the hardware id, falling back to that UUID
     * when none is available. Both are saved as "uuid_deviceId". UUID strings contain no
     * underscore, so the first token read back is always the uuid.
     */
    private void initialiseIds(Context context)
    {
        _uuid = UUID.randomUUID();

        try
        {
            _deviceId = uniqueDeviceId();
        }
        catch(IllegalStateException e)
        {
            if(DLog.isDebugLoggingEnabled())
                DLog.debug("PrivateSession", "Error creating unique device id, falling back to uuid", e);

            _deviceId = _uuid.toString();
        }


        String path = context.getFilesDir() + "/" + ID_FILE;

        try
        {
            // If this write fails, the next init finds no file and generates fresh ids, so the
            // device appears new to the server.
            FileUtils.overWriteFile(path, _uuid.toString() + "_" + _deviceId);
        }
        catch(IOException e)
        {
            if(DLog.isErrorLoggingEnabled())
                DLog.error("PrivateSession", "Unable to save device id's - the next session the user will not be logged in.");
        }
    }

    /**
     * Returns null when the controller has been collected.
     */
    private NavigationController navController()
    {
        return _rootNavActivity.get();
    }

    /**
     * Signs and posts a challenge result. The hashed string joins the formatted pending result,
     * app id, secret key and salt, lowercased. showResults opens the challenges tab at the result
     * URL, so the server handles it as a page load. Otherwise the URL is queued as a NullPost at
     * leaderboard priority.
     */
    private void postChallengeResult(double result, boolean showResults)
    {
        DecimalFormat decimalFormat = new DecimalFormat("#0.0000");
        // English symbols keep '.' as the decimal separator in every locale. For example, 12.5
        // becomes "12.5000" and never "12,5000", so the query and hash stay stable.
        decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));

        String hashStr = StringUtils.hexHashForString((decimalFormat.format(_pendingResult) + _appId + _secretKey + KSecretKey2).toLowerCase());

        String challengeID = _dataStore.challengeID();

        String urlParams = "challengeID=" + challengeID + "&result=" + decimalFormat.format(result) + "&sig=" + hashStr;

        String url = ServerUtils.CRYSTAL_SERVER + "/crystal/challenge_result?" + urlParams;

        if(showResults)
        {
            activateCrystalUi(PRIVATE_SESSION_NAV_CONTROLLER_TAB_ID_CHALLENGES, url, true, null);
        }
        else
        {
            NullPost nullPost = new NullPost(url);
            nullPost.setFetchPriority(FetchPriority.LeaderboardData, 0);

            _fetchManager.scheduleDataForPost(nullPost);
        }
    }

    /**
     * Usage data is moved to ready-to-go before the post is built. Impressions are cleared
     * afterwards, so getImpressionData does not report them again.
     */
    private void postCurrentSessionAnalyticsData()
    {
        if(DLog.isDebugLoggingEnabled())
            DLog.debug("Crystal", "Private Session - Analytic Data - Posting the current analytics session data");

        _dataStore.moveUsageDataToReadyToGo();

        doPostAnalyticData();

        if(dataStore().impressionsDictionary() != null)
            dataStore().impressionsDictionary().clear();
    }

    /**
     * Posts the closing session, then clears the previous id and post index, so isFinalSessionPost
     * becomes false and the duration and start getters report the current session again. Only the
     * in-memory dictionary is updated here, and prepareAnalyticsDataForPosting writes the file.
     */
    private void postPreviousSessionAnalyticsData()
    {
        if(DLog.isDebugLoggingEnabled())
            DLog.debug("Crystal", "Private Session - Analytic Data - Posting the previous analytics session data");

        doPostAnalyticData();

        _analyticsPreviousSessionId = null;
        _currentSessionPostIndex = 0;

        updateDataStoreAnalytics(false);
    }

    /**
     * Makes sure a session id exists, moves pending usage data, posts the previous session if one
     * is waiting, and persists the dictionary.
     */
    private void prepareAnalyticsDataForPosting()
    {
        if(DLog.isDebugLoggingEnabled())
            DLog.debug("Crystal", "Private Session - Analytic Data - Preparing analytics data for posting");

        initialiseAnalyticsSessionId();

        if(_dataStore != null)
            _dataStore.moveUsageDataToReadyToGo();

        if(_analyticsPreviousSessionId != null)
        {
            postPreviousSessionAnalyticsData();
        }

        if(updateDataStoreAnalytics(false))
            _dataStore.writeAnalyticsToFile();
    }

    /**
     * Value sent in the x-crystal-sdkname header.
     */
    private String sdk()
    {
        return "crystal";
    }

    /**
     * A cancelled java.util.Timer cannot be rescheduled, so any old timer is dropped and a new one
     * is made. The method clocks immediately with the given minute count, and the first tick comes
     * 60 seconds later.
     */
    private void setupAnalyticsTimer(int sessionMinutes)
    {
        if(_timer != null)
        {
            _timer.cancel();
            _timer = null;
        }

        _timer = new Timer();

        clockSessionMinutes(sessionMinutes);

        // Fixed-rate scheduling means a delayed tick is followed by catch-up runs, so the minute
        // count follows wall time rather than drifting.
        _timer.scheduleAtFixedRate(new EveryMinuteHandler(), 60000, 60000);
    }

    /**
     * Challenge start URL returned by notifyStartChallenge.
     */
    private String startChallengeUrl(String challengeId)
    {
        return ServerUtils.CRYSTAL_SERVER + "/crystal/challenge_start?challengeID=" + challengeId;
    }

    /**
     * Uses the Wi-Fi MAC address, then the telephony device id, and throws IllegalStateException
     * when both are null. initialiseIds catches that exception and uses the random UUID instead.
     */
    private String uniqueDeviceId() throws IllegalStateException
    {
        Context context = context();

        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        String macAddr = wm.getConnectionInfo().getMacAddress();

        if(macAddr == null)
        {
            if(DLog.isErrorLoggingEnabled())
                DLog.error("Crystal", "PrivateSession.uniqueDeviceId - MAC Address is null!!!!!!!");

            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            macAddr = tm.getDeviceId();

            if(macAddr == null)
            {
                if(DLog.isErrorLoggingEnabled())
                    DLog.error("Crystal", "PrivateSession.uniqueDeviceId - IMEI is null!!");

                throw new IllegalStateException("No way to uniquely identify the device.");
            }
        }

        return macAddr;
    }

    /**
     * Copies the in-memory analytics fields into the dictionary. The values written under the
     * "previous" keys come from the current session, such as its id and start time, so the next
     * launch reads this session as the previous one. It returns false only on a JSONException. A
     * skipped update, because of no store, no dictionary or opt-out, still returns true.
     */
    private boolean updateDataStoreAnalytics(boolean isFinalPost)
    {
        try
        {
            if((_dataStore != null) && (_dataStore.analyticsDictionary() != null) && !_optOutOfAnalytics)
            {
                if(_dataStore.analyticsDictionary().has(KClientSessionId))
                    _dataStore.analyticsDictionary().remove(KClientSessionId);

                _dataStore.analyticsDictionary().put(KClientSessionId, _analyticsCurrentSessionId);

                if(_dataStore.analyticsDictionary().has(KCurrentAnalyticsPostIdx))
                    _dataStore.analyticsDictionary().remove(KCurrentAnalyticsPostIdx);

                _dataStore.analyticsDictionary().put(KCurrentAnalyticsPostIdx, _currentSessionPostIndex);

                if(_dataStore.analyticsDictionary().has(KCurrentSessionMinutes))
                    _dataStore.analyticsDictionary().remove(KCurrentSessionMinutes);

                _dataStore.analyticsDictionary().put(KCurrentSessionMinutes, _currentSessionMinutes);

                if(_dataStore.analyticsDictionary().has(KCurrentSessionInterval))
                    _dataStore.analyticsDictionary().remove(KCurrentSessionInterval);

                // Stores the current time in milliseconds. At the next start,
                // initialiseAnalyticsSession subtracts it from its own start time. Example: saved
                // at 10:00 and restarted at 10:45 gives _currentSessionMinsSinceLastSession = 45.
                _dataStore.analyticsDictionary().put(KCurrentSessionInterval, currentSessionTimeStamp());

                if(_dataStore.analyticsDictionary().has(KPreviousSessionInterval))
                    _dataStore.analyticsDictionary().remove(KPreviousSessionInterval);

                _dataStore.analyticsDictionary().put(KPreviousSessionInterval, _currentSessionMinsSinceLastSession);

                if(_dataStore.analyticsDictionary().has(KPreviousSessionMinutes))
                    _dataStore.analyticsDictionary().remove(KPreviousSessionMinutes);

                _dataStore.analyticsDictionary().put(KPreviousSessionMinutes, _currentSessionLastSessionMinutes);

                if(_dataStore.analyticsDictionary().has(KPreviousSessionStartTime))
                    _dataStore.analyticsDictionary().remove(KPreviousSessionStartTime);

                _dataStore.analyticsDictionary().put(KPreviousSessionStartTime, _currentSessionStartTimestamp);

                if(_dataStore.analyticsDictionary().has(KPreviousAnalyticsSessionId))
                    _dataStore.analyticsDictionary().remove(KPreviousAnalyticsSessionId);

                _dataStore.analyticsDictionary().put(KPreviousAnalyticsSessionId, _analyticsCurrentSessionId);

                if(_dataStore.analyticsDictionary().has(KLastSessionDataInterval))
                    _dataStore.analyticsDictionary().remove(KLastSessionDataInterval);

                _dataStore.analyticsDictionary().put(KLastSessionDataInterval, _lastAnalyticsPostTime);

                if(_dataStore.analyticsDictionary().has(KPostedFinalSessionDataOnExit))
                    _dataStore.analyticsDictionary().remove(KPostedFinalSessionDataOnExit);

                // Every call in this class passes false. A stored true makes
                // analyticsDidBecomeActive start a new session and makes
                // initialiseAnalyticsSession skip the update marker.
                _dataStore.analyticsDictionary().put(KPostedFinalSessionDataOnExit, isFinalPost);
                
                if(_dataStore.analyticsDictionary().has(KCurrentAnalyticsImpressions))
                    _dataStore.analyticsDictionary().remove(KCurrentAnalyticsImpressions);

                // getImpressionData returns null when there is no impressions map, and org.json's
                // put with a null value removes the key.
                _dataStore.analyticsDictionary().put(KCurrentAnalyticsImpressions, getImpressionData());
            }
        }
        catch(JSONException e)
        {
            if(DLog.isErrorLoggingEnabled())
                DLog.error("Crystal", "postPreviousSessionAnalyticsData - unable to set datastore dictionary currentSessionPostIndex");
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Callback from the background theme unzip started by init when isBackgroundThread is true,
     * passed straight on to the game's delegate.
     */
    @Override
    public void ThemeUnzipped(int themeResourceId)
    {
        delegate().ThemeUnzipped(themeResourceId);
    }

    public AchievementBuffer achievementBuffer()
    {
        return _achievementBuffer;
    }

    /**
     * Clears the busy flag and shows the oldest queued popup. presentPopupNotification takes the
     * same monitor again, which Java allows, and sets the flag back to true.
     */
    @Override
    public void achievementFinishedDisplaying(AchievementPopup popup)
    {
        synchronized(this)
        {
            _displayingPopup = false;

            if(_awaitingPopups.size() > 0)
            {
                InternalPopupDetails details = _awaitingPopups.remove(0);

                presentPopupNotification(details.title(), details.body());
            }
        }
    }


    /**
     * Logs usage, then branches on device type. On phones it opens GlobalNavigationActivity
     * through activateCrystalUiOnTab and returns null. On tablets it attaches a PadTab in the
     * current layout, marks the UI active and returns that PadTab.
     */
    public IRestorableUi activateCrystalUi(String uiType, String initString, boolean shouldAnimate, String usageLabel)
    {
        sharedInstance().dataStore().logUsageDataForUiActivated(usageLabel);

        PadTab ret = null;

        if(!HardwareUtils.isTablet(context()))
        {
            sharedInstance().activateCrystalUiOnTab(uiType, initString, shouldAnimate);
        }
        else
        {
            if(_pendingIncomingUrl != null && uiType.equals("challengestab"))
            {
                String[] urlParts = _pendingIncomingUrl.split("//");
                String fullInitString = urlParts.length == 2 ? urlParts[1] : null;

                initString = fullInitString != null ? ServerUtils.CRYSTAL_SERVER + "/crystal/" + fullInitString
                        : ServerUtils.CRYSTAL_SERVER + "/crystal/" + _pendingIncomingUrl;

                _pendingIncomingUrl = null;
            }

            ret = new PadTab();

            // The preload is handed to the navigation controller before the tab attaches.
            navController().setPreloadTab(uiType, initString);

            ret.attachToView();
            uiHasBeenActivated(CrystalUserInterfaceType.PadTab);
            _loginHandler.uiHasBeenActivated();
            _locWatcher.startUpdating();
        }

        return ret;
    }

    /**
     * Defaults to no initial URL and animation on.
     */
    public void activateCrystalUiOnTab(String uiType)
    {
        activateCrystalUiOnTab(uiType, null);
    }

    public void activateCrystalUiOnTab(String uiType, String initString)
    {
        activateCrystalUiOnTab(uiType, initString, true);
    }

    /**
     * A pending incoming URL takes priority when the challenges tab is requested. It replaces
     * initString and is consumed after the activity starts. The other two branches both pass
     * initString through, which is null in the last one.
     */
    public void activateCrystalUiOnTab(String uiType, String initString, boolean shouldAnimate)
    {
        if(_pendingIncomingUrl != null && uiType.equals("challengestab"))
        {
            String[] urlParts = _pendingIncomingUrl.split("//");
            String fullInitString = urlParts.length == 2 ? urlParts[1] : null;

            initString = fullInitString != null ? ServerUtils.CRYSTAL_SERVER + "/crystal/" + fullInitString
                    : ServerUtils.CRYSTAL_SERVER + "/crystal/" + _pendingIncomingUrl;

            activateMainUiOnTab(PRIVATE_SESSION_NAV_CONTROLLER_TAB_ID_CHALLENGES, initString, shouldAnimate);

            _pendingIncomingUrl = null;
        }
        else if(initString != null)
        {
            activateMainUiOnTab(uiType, initString, shouldAnimate);
        }
        else
        {
            activateMainUiOnTab(uiType, null, shouldAnimate);
        }
    }

    public RelativeLayout activeLayout()
    {
        return _activeLayout;
    }

    /**
     * Latitude and longitude are put in as numbers when a location is known and as "unknown"
     * otherwise. Remember-me is always "true".
     */
    public void addCommonFieldsToFormModel(Map<String, Object> model)
    {
        if(_currentLocation != null)
        {
            model.put(KFormFieldLatitude, _currentLocation.getLatitude());
            model.put(KFormFieldLongitude, _currentLocation.getLongitude());
        }
        else
        {
            model.put(KFormFieldLatitude, "unknown");
            model.put(KFormFieldLongitude, "unknown");
        }

        model.put(KFormFieldRememberMe, "true");
    }

    /**
     * Adds the identifying headers to every request. Init must have run, since the method reads
     * the device id, market type and reachability. The secret is a lowercased hash of device id,
     * app id, secret key and salt, worked out once and cached until close.
     */
    public void addHeadersToUrlRequest(HttpRequestBase request)
    {
        String appId = appId();

        request.addHeader("x-crystal-appid", appId);
        request.addHeader("x-crystal-udid", _deviceId);
        request.addHeader("x-crystal-market", _marketType.toString());

        if(_secret == null)
        {
            String secretKey = secretKey();

            _secret = StringUtils.hexHashForString((_deviceId + appId + secretKey + KSecretKey2).toLowerCase());
        }

        request.addHeader("x-crystal-secret", _secret);

        // Four fixed decimals with '.', so version 1.2 is sent as "1.2000" in every locale.
        DecimalFormat decimalFormat = new DecimalFormat("###0.0000");
        decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));

        request.addHeader("x-crystal-appversion", decimalFormat.format(appVersion()));
        request.addHeader("x-crystal-crystalversion", Common.KCrystalVersion);
        request.addHeader("x-crystal-connection", _reachability.status().connectionType());
        request.addHeader("x-crystal-uname", "android-" + Build.PRODUCT);
        request.addHeader("x-crystal-sdkname", sdk());

        String themeStr = Theming.instance().themeCapsString();

        if(StringUtils.isNullOrEmpty(themeStr) == false)
            request.addHeader("x-crystal-themecaps", themeStr);

        UUID uuid = uuid();
        // Sent as an empty string when no uuid has been set.
        request.addHeader("x-crystal-android-uuid", uuid != null ? uuid.toString() : "");

    }

    public String appId()
    {
        return _appId;
    }

    /**
     * Keeps a crystal-scheme launch URI for the challenges tab. When the intent carries the
     * PushNotification extra, it cancels the notification whose id is the app id parsed as a long
     * and cast to int, so _appId must be numeric here.
     */
    public void appStartedWithIntent(Intent intent)
    {
        if(intent != null)
        {
            Uri data = intent.getData();

            if(data != null && data.getScheme().startsWith("crystal"))
                _pendingIncomingUrl = intent.getDataString();

            if(intent.getBooleanExtra("PushNotification", false))
            {
                NotificationManager notificationManager = (NotificationManager)context().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel((int)Long.parseLong(_appId));
            }
        }

    }

    public double appVersion()
    {
        return _version;
    }

    public IAttachableUserInterfaceDelegate attachableUserInterfaceDelegate()
    {
        return _attachableUserInterfaceDelegate.get();
    }

    /**
     * Answers the dialog from postResultForLastChallenge. The state is reset to Idle first, so a
     * second press falls to the default branch. "button1" (Yes) posts and opens the results. The
     * other answer posts in the background and tells the game the UI is closed, as does the single
     * offline button.
     */
    public void buttonPressed(ModalView sender, String buttonName)
    {
        switch(_dialogState)
        {
            case PostChallengeResults:
                _dialogState = ModalDialogState.Idle; 

                if(buttonName.compareTo("button1") == 0)
                    postChallengeResult(_pendingResult, true);
                else
                {
                    //We return after results have been posted, in order to let the game transition back to the menu.
                    postChallengeResult(_pendingResult, false);
                    delegate().crystalUiDeactivated();
                }
                break;
            case PostChallengeResultsUnreachable:
                _dialogState = ModalDialogState.Idle; 
                postChallengeResult(_pendingResult, false);
                delegate().crystalUiDeactivated();
                break;

            default:
                break;
        }
    }

    /**
     * Removes an item posted through runOnMainThread that has not run yet.
     */
    public void cancelMainThreadItem(Runnable item)
    {
        _handler.removeCallbacks(item);
    }

    /**
     * Fetching and posting stop before the fetch manager is closed, and the timer is cancelled so
     * no tick runs against a closed data store. Afterwards most accessors return null until init
     * runs again. The handler, ids and analytics session id are kept.
     */
    public void close()
    {
        if(_fetchManager != null)
        {
            _fetchManager.stopFetching();
            _fetchManager.stopPosting();
        }

        _sessionInitialised = false;
        _secret = null;

        if(_timer != null)
        {
            _timer.cancel();
            _timer = null;
        }

        if(_fetchManager != null)
            _fetchManager.close();

        _fetchManager = null;

        _asyncHttp = null;

        if(_dataStore != null)
            _dataStore.close();

        _dataStore = null;

        if(_reachability != null)
            _reachability.close();

        _reachability = null;

        if(_marketService != null)
            _marketService.unbind();

        _marketService = null;
        _loginHandler = null;

        _player = null;
        _virtualGoods = null;
        _achievementBuffer = null;
        _leaderboards = null;
        _achievements = null;
        _facebook = null;
        _twitter = null;
        _locWatcher = null;
    }

    /**
     * Reads under the same monitor that setContext writes under.
     */
    public Context context()
    {
        Context ret = null;
        synchronized(this)
        {
            ret = _context;
        }

        return ret;
    }

    public CrystalAchievements crystalAchievements()
    {
        return _achievements;
    }

    public CrystalLeaderboards crystalLeaderboards()
    {
        return _leaderboards;
    }

    public CrystalPlayer crystalPlayer()
    {
        return _player;
    }

    public CrystalVirtualGoods crystalVirtualGoods()
    {
        return _virtualGoods;
    }

    public Activity currentActivity()
    {
        return _currentActivity.get();
    }

    /**
     * While the previous session is still being posted, this returns the length saved for it.
     * Otherwise it returns the live minute count.
     */
    public long currentSessionDuration()
    {
        return _analyticsPreviousSessionId != null ? _currentSessionLastSessionMinutes : _currentSessionMinutes;
    }

    public int currentSessionPostIndex()
    {
        return _currentSessionPostIndex;
    }

    public double currentSessionStartTimestamp()
    {
        // A previous session id means the data being built belongs to the session that is closing,
        // so its stored start time is reported instead of this session's.
        return _analyticsPreviousSessionId != null ? _previousSessionStartTimestamp
                : _currentSessionStartTimestamp;
    }

    /**
     * Current wall time in epoch milliseconds, stored under KCurrentSessionInterval.
     */
    public long currentSessionTimeStamp()
    {
        return new Date().getTime();
    }

    public DataStore dataStore()
    {
        return _dataStore;
    }

    /**
     * Marks no UI active before telling the game, which also stops uiHasBeenActivated from
     * notifying the login handler.
     */
    public void deactivateCrystalUi()
    {
        uiHasBeenActivated(CrystalUserInterfaceType.None);
        _locWatcher.stopUpdating();
        delegate().crystalUiDeactivated();
    }

    public CrystalDelegate delegate()
    {
        synchronized(this)
        {
            return _delegate;
        }
    }

    /**
     * Does nothing if the user is already signed in.
     */
    public void doUserSignIn()
    {
        if(isUserSignedIn())
        {
            if(DLog.isInfoLoggingEnabled())
                DLog.info("Crystal", "PrivateSession - User is already signed in");
        }
        else
        {
            // Marks the player signed in and sends the posts held while signed out.
            _loginHandler.uiHasBeenActivated();
            _player.signIn();
        }
    }

    /**
     * Marks the UI inactive in the store and empties the achievement buffer before signing the
     * player out.
     */
    public void doUserSignOut()
    {
        if(!isUserSignedIn())
        {
            if(DLog.isInfoLoggingEnabled())
                DLog.info("Crystal", "PrivateSession - User is already signed out");
        }
        else
        {
            _dataStore.setUiActivated(false);
            _achievementBuffer.clearBuffer();
            _player.signOut();
        }
    }

    public Facebook facebook()
    {
        return _facebook;
    }

    public boolean facebookDoLogoutRefresh()
    {
        return _facebookDoLogoutRefresh;
    }

    public FetchManager fetchManager()
    {
        return _fetchManager;
    }

    public String gamePackageName()
    {
        return _gamePackageName;
    }

    /**
     * Turns each value list of the impressions map into an inner JSON array. Keys are dropped and
     * order follows map iteration. Example: values [a,b] and [c] give [[a,b],[c]]. It returns null
     * with no map and [] with an empty one.
     */
    public JSONArray getImpressionData()
    {
        JSONArray impressionreport = null;

        if(_dataStore.impressionsDictionary() != null)
        {
            impressionreport = new JSONArray();

            for(ArrayList impression : _dataStore.impressionsDictionary().values())
            {
                JSONArray impressionarray = new JSONArray(impression);
                impressionreport.put(impressionarray);
            }
        }

        return impressionreport;
    }

    /**
     * Keeps the soft keyboard hidden for the window, and a null window is ignored.
     */
    public void hideSip(Window appWindow)
    {
        if(appWindow != null)
            appWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public boolean inAppPurchaseSupported()
    {
        return _inAppPurchaseSupported;
    }

    /**
     * Order matters in this method. The delegate and context are stored before anything calls
     * context(), ids are loaded before any request needs headers, and the data store is opened
     * before analytics reads it. Push setup and the analytics session come next, then the
     * notification observer, and only then does network activity start and the session count as
     * initialised.
     */
    public void init(CrystalDelegate delegate, Context context, String appId, String gamePackageName, double version, String themeResName, String secretKey, final Window appWindow, MarketType marketType, boolean isBackgroundThread)
    {
        if(DLog.isDebugLoggingEnabled())
            DLog.debug("Crystal", "PrivateSession - Crystal Session started");

        // The cookie store is set up before any HTTP helper is created.
        PersistableCookieStore.initialise(context);

        _appWnd = new WeakReference<Window>(appWindow);

        setCrystalDelegate(delegate);
        setContext(context);

        _appId = appId;
        _gamePackageName = gamePackageName;

        _version = version;
        _secretKey = secretKey;
        _marketType = marketType;

        // Reuses the saved ids so the device id and uuid stay the same across launches. New ones
        // are generated only when the file is missing or unreadable.
        if(!initialiseDeviceIdsFromFile(context))
            initialiseIds(context);

        if(DLog.isDebugLoggingEnabled())
            DLog.debug("Crystal", "PrivateSession - AppId: " + _appId + ", Version: " + _version + ", ThemeResId: " + _currentTheme);

        _handler = new Handler();

        Context ctx = context();

        _dataStore = new DataStore(ctx);

        _dataStore.open();
        // Moves usage data left from the last run into the ready-to-go set so the next analytics
        // post includes it.
        _dataStore.moveUsageDataToReadyToGo();
        _dataStore.setAppId(_appId);

        CrystalPreferences preferences = new CrystalPreferences(ctx, _gamePackageName);
        preferences.setAppId(_appId);

        _reachability = new Reachability(ctx);

        _asyncHttp = new AsyncHttpManager();

        _fetchManager = new FetchManager();
        _fetchManager.setAsyncHttp(_asyncHttp);

        _achievementBuffer = new AchievementBuffer();
        _loginHandler = new LoginHandler();

        _player = new CrystalPlayer();
        _virtualGoods = new CrystalVirtualGoods();
        _leaderboards = new CrystalLeaderboards();
        _achievements = new CrystalAchievements();
        _locWatcher = new LocationWatcher(ctx);

        _facebook = new Facebook(KFacebookAppId);
        _twitter = new Twitter();

        _marketService = new MarketNotificationService();
        _marketService.setContext(ctx);

        // Only the unsupported case is recorded here. setInAppPurchaseSupported is the path that
        // sets true and notifies the delegate.
        if(!_marketService.checkBillingSupported())
            _inAppPurchaseSupported = false;

        //If the current theme needs to be unzipped, do so in the calling thread to ensure 'onCreate', etc is blocked until it's done.
        if(isBackgroundThread == false)
            _currentTheme = Theming.instance(ctx).setCurrentThemeFromResource(themeResName, gamePackageName, context);
            //otherwise, unzip the theme in the background and handle the callback when done.
        else
            Theming.instance(ctx).setCurrentThemeFromResourceInBackground(themeResName, gamePackageName, ctx, this);

        // Lets the next UI activation clear stale fetched data once, as handled in
        // activateMainUiOnTab.
        _shouldClearFetchManagerOnStartup = true;

        //check if C2DM registration response came in whilst this activity has slept
        if(preferences.getC2dmKey() != null)
        {
            if(DLog.isDebugLoggingEnabled())
                DLog.debug("PrivateSession", "PrivateSession::init - Acquired c2dm key whilst sleeping, posting token.");
            // The stored key is cleared before posting, so the same token is not posted again on a
            // later init.
            String token = preferences.getC2dmKey();
            preferences.setC2dmKey(null);
            postDeviceToken(token);
        }
        else if(!_dataStore.pushRegistered())
        {
            if(DLog.isDebugLoggingEnabled())
                DLog.debug("PrivateSession", "PrivateSession::init - No c2dm key, registering");

            // Runs only when no token is waiting and the store does not record a registration.
            // postDeviceToken sets that record once a real token is posted.
            PushReceiver.register(ctx);
        }

        if(_initialiseAnalytics)
        {
            // Starts the timer as well, so minutes begin counting from init.
            initialiseAnalyticsSession(true);
            _initialiseAnalytics = false;
        }

        // Subscribes to every notification id. onNotification acts only on resources that are
        // available.
        NotificationCentre.sharedInstance().addObserver("*", this);

        _fetchManager.startPosting();
        _fetchManager.startFetching();

        _sessionInitialised = true;
    }

    /**
     * Rebuilds the previous session's figures from the dictionary saved last run, then starts a
     * fresh count. The last post time becomes now, so minutesSinceLastSessionData starts near
     * zero. A JSONException skips the rest of the method, including the minute reset and the
     * timer.
     */
    public void initialiseAnalyticsSession(boolean startTimer)
    {
        if(DLog.isDebugLoggingEnabled())
            DLog.debug("PrivateSession - Analytics", "<< Initialising Analytics Session >>");

        try
        {
            Date currentDate = new Date();
            _lastAnalyticsPostTime = currentDate.getTime();
            JSONObject analyticsDict = _dataStore.analyticsDictionary();

            initialiseAnalyticsSessionId();

            if(analyticsDict != null)
            {
                if(DLog.isDebugLoggingEnabled())
                    DLog.debug("PrivateSession - Analytics", "<< Analytics Previous Session Data >>");

                // The field is not cleared first, so when the key is missing it keeps any value
                // from earlier in the process.
                if(analyticsDict.has(KPreviousAnalyticsSessionId))
                    _analyticsPreviousSessionId = analyticsDict.getString(KPreviousAnalyticsSessionId);

                // no previous analytics session id and the final data was not posted on exit: treat this as an update
                if((_analyticsPreviousSessionId == null) && analyticsDict.has(KPostedFinalSessionDataOnExit))
                {
                    if(!analyticsDict.getBoolean(KPostedFinalSessionDataOnExit))
                    {
                        if(DLog.isDebugLoggingEnabled())
                            DLog.debug("PrivateSession - Analytics", "Analytics session is an update. Setting previous session Id to -1");
                        // Mark this session as not suitable for usage data posting
                        _analyticsPreviousSessionId = "-1";
                    }
                    else
                    {
                        if(DLog.isDebugLoggingEnabled())
                            DLog.debug("PrivateSession - Analytics", "Previous analytics session data was posted on exit.");
                    }

                    // Removed once read, so the update marker is used only for this start.
                    analyticsDict.remove(KPostedFinalSessionDataOnExit);
                }

                _lastSessionMinutes = _dataStore.currentSessionLength();

                // The data store's timestamp is refreshed every tick, so this measures time since
                // the last run stopped ticking. Example: a stamp at 09:00:00 and now 09:47:30 give
                // 2850 s, which is 47 minutes. With no stamp the value is -1.
                Date timeStamp = _dataStore.sessionTimeStamp();
                long minutesAgo = -1;

                if(timeStamp != null)
                {
                    long differenceInMilliseconds = currentDate.getTime() - timeStamp.getTime();
                    long diffSecs = TimeUnit.MILLISECONDS.toSeconds(differenceInMilliseconds);

                    minutesAgo = (int)(diffSecs / 60);
                }

                _minutesSinceLastSession = (int)minutesAgo;

                if(DLog.isDebugLoggingEnabled())
                    DLog.debug("PrivateSession - Analytics", "minutes since last session for previous session: " + _minutesSinceLastSession);

                _lastSessionMinutes = -1;

                // Stays at -1 when no length was saved.
                if(analyticsDict.has(KPreviousSessionMinutes))
                    _lastSessionMinutes = analyticsDict.getInt(KPreviousSessionMinutes);

                if(DLog.isDebugLoggingEnabled())
                    DLog.debug("PrivateSession - Analytics", "last session time for previous session: " + _lastSessionMinutes);

                _currentSessionLastSessionMinutes = -1;

                if(analyticsDict.has(KCurrentSessionMinutes))
                    _currentSessionLastSessionMinutes = analyticsDict.getInt(KCurrentSessionMinutes);

                if(DLog.isDebugLoggingEnabled())
                    DLog.debug("PrivateSession - Analytics", "last session time for current session: " + _currentSessionLastSessionMinutes);

                _currentSessionMinsSinceLastSession = -1;

                // Seconds are divided by 60 with truncation, so 119 seconds counts as 1 minute.
                if(analyticsDict.has(KCurrentSessionInterval))
                {
                    long sessionInterval = analyticsDict.getLong(KCurrentSessionInterval);
                    Date previousSessionDate = new Date(sessionInterval);

                    long differenceInMilliseconds = currentDate.getTime() - previousSessionDate.getTime();
                    long diffSecs = TimeUnit.MILLISECONDS.toSeconds(differenceInMilliseconds);

                    _currentSessionMinsSinceLastSession = diffSecs / 60;
                }

                if(DLog.isDebugLoggingEnabled())
                    DLog.debug("PrivateSession - Analytics", "minutes since previous session for current session: " + _currentSessionMinsSinceLastSession);

                _currentSessionPostIndex = 0;

                // The saved post index is restored so numbering continues from the last run.
                if(analyticsDict.has(KCurrentAnalyticsPostIdx))
                    _currentSessionPostIndex = analyticsDict.getInt(KCurrentAnalyticsPostIdx);

                if(DLog.isDebugLoggingEnabled())
                    DLog.debug("PrivateSession - Analytics", "current session post index: " + _currentSessionPostIndex);

                // Both start times are epoch milliseconds held as doubles. The previous one falls
                // back to now when none was saved.
                _currentSessionStartTimestamp = new Date().getTime();
                _previousSessionStartTimestamp = _currentSessionStartTimestamp;

                if(analyticsDict.has(KPreviousSessionStartTime))
                    _previousSessionStartTimestamp = analyticsDict.getDouble(KPreviousSessionStartTime);
            }

            // Reset after the saved values are read, so the new session counts from zero.
            _currentSessionMinutes = 0;

            if(startTimer)
                setupAnalyticsTimer(_currentSessionMinutes);
        }
        catch(JSONException e)
        {
            if(DLog.isErrorLoggingEnabled())
                DLog.error("PrivateSession - Analytics", "JSONException when retrieving previous analytics info");
            e.printStackTrace();
        }
    }

    /**
     * Generated only when none exists. Nothing in this class sets it back to null, so it lasts for
     * the rest of the process.
     */
    public void initialiseAnalyticsSessionId()
    {
        if(_analyticsCurrentSessionId == null)
        {
            _analyticsCurrentSessionId = UUID.randomUUID().toString();
            if(DLog.isDebugLoggingEnabled())
                DLog.debug("PrivateSession - Analytics", "Generated new Analytics Session Id: " + _analyticsCurrentSessionId);
        }
    }

    /**
     * Expects "<uuid>_<deviceId>" and returns true only after both parts are read. Only
     * IOException is caught here.
     */
    public boolean initialiseDeviceIdsFromFile(Context context)
    {
        String path = context.getFilesDir() + "/" + ID_FILE;

        File file = new File(path);

        boolean ret = false;

        if(file.exists())
        {
            try
            {
                String content = FileUtils.readFromFile(path).trim();
                String tokens[] = content.split("_");

                _uuid = UUID.fromString(tokens[0]);
                _deviceId = tokens[1];

                ret = true;
            }
            catch(IOException e)
            {
                if(DLog.isErrorLoggingEnabled())
                    DLog.error("PrivateSession", "Error reading uuid to file " + path, e);
            }
        }

        return ret;
    }

    public CrystalUserInterfaceType isCrystalUiActive()
    {
        return _activeUserInterfaceType;
    }

    /**
     * True while the previous session's data is still waiting to be posted.
     */
    public boolean isFinalSessionPost()
    {
        return _analyticsPreviousSessionId != null;
    }

    public boolean isUserSignedIn()
    {
        return loginHandler().isUserLoggedIn();
    }

    public int lastSessionMinutes()
    {
        return _lastSessionMinutes;
    }

    public LoginHandler loginHandler()
    {
        return _loginHandler;
    }

    public MarketNotificationService marketService()
    {
        return _marketService;
    }

    public int minutesSinceLastSession()
    {
        return _minutesSinceLastSession;
    }

    /**
     * Whole minutes since the last saved post time, truncated: 95,000 ms gives 1. It is 0 when
     * there is no dictionary, key or positive time, and negative when the clock was set back,
     * which clockSessionMinutes treats as a reason to post.
     */
    public long minutesSinceLastSessionData()
    {
        _minutesSinceLastSessionData = 0;

        if((_dataStore.analyticsDictionary() != null) && _dataStore.analyticsDictionary().has(KLastSessionDataInterval))
        {
            long ret = 0;
            long postTime = _dataStore.analyticsDictionary().optLong(KLastSessionDataInterval);

            if(postTime > 0)
            {
                ret = new Date().getTime();
                long msSincePost = (ret - postTime);
                _minutesSinceLastSessionData = msSincePost / 60000;
            }
        }

        return _minutesSinceLastSessionData;
    }

    public NavigationController navigationController()
    {
        return _rootNavActivity.get();
    }

    /**
     * Both challengeID and gameConfigID must be in the query. They are then stored for the later
     * result and config lookups, and the start URL is returned. Otherwise the method returns null.
     */
    public String notifyStartChallenge(String frontEndUrl)
    {
        String ret = null;

        Uri url = Uri.parse(frontEndUrl);

        String challengeID = url.getQueryParameter("challengeID");
        String gameConfig = url.getQueryParameter("gameConfigID");

        if((challengeID != null) && (gameConfig != null))
        {
            _dataStore.setChallengeID(challengeID);
            _dataStore.setChallengeConfig(gameConfig);

            ret = startChallengeUrl(challengeID);
        }
        else
        {
            if(DLog.isErrorLoggingEnabled())
                DLog.error("Crystal", "PrivateSession notifyStartChallenge - no challenge ID or game config");
        }

        return ret;
    }

    /**
     * The config returned to the game is the one notifyStartChallenge stored.
     */
    public void notifyStartChallengeConfirmed()
    {
        //Deactivate the UI automatically, rather than relying on the user of the API.
        deactivateCrystalUi();

        String gameConfig = _dataStore.challengeConfig();

        if(_rootNavActivity != null)
        {
            NavigationController rootControl = _rootNavActivity.get();
            // The navigation controller may already have been collected, so both the reference and
            // its target are checked.
            if(rootControl != null)
                rootControl.delegate().challengeStartConfirmed();
        }

        delegate().challengeStarted(gameConfig);
    }

    public void onActivityPause()
    {
        // Minutes are not counted while paused. onActivityResume runs analyticsDidBecomeActive,
        // which starts the timer again.
        if(_timer != null)
        {
            _timer.cancel();
            _timer = null;
        }
    }

    public void onActivityResume()
    {
        // Decides whether to continue the analytics session or start a new one, and restarts the
        // timer that onActivityPause cancelled.
        analyticsDidBecomeActive();
    }

    /**
     * Treats the notification id as a URL and looks up its data. A UI description flagged to
     * update player data makes the player refresh.
     */
    @Override
    public void onNotification(String notificationId, Object data)
    {
        if(NotificationUtils.resourceStatus(data) == FetchManagerResourceStatus.ResourceAvailable)
        {
            AbstractServerData serverData = sharedInstance().fetchManager().serverDataForUrl(notificationId);

            if(serverData instanceof UIDescription)
            {
                UIDescription uiDescription = (UIDescription)serverData;
                if(uiDescription.isCacheControlUpdatePlayerData())
                    crystalPlayer().updatePlayerInfo();
            }
        }
    }

    public boolean postAchievement(String achievementId, boolean completed, String completionText, boolean uiUpdate)
    {
        return _achievementBuffer.postAchievement(achievementId, completed, completionText, uiUpdate);
    }

    public void postAchievementProgress(String achievementId, double percentComplete, String completionText)
    {
        // Only exactly 100 posts the achievement. Any other percentage records the completion
        // text alone.
        if(percentComplete == 100)
            postAchievement(achievementId, true, completionText, false);

        // The completion text is saved whatever the percentage.
        _dataStore.setTextForToken(completionText, achievementId);
    }

    /**
     * Posting is restarted first so the queued item is sent. A null token posts the push-off
     * endpoint instead and leaves the registration record unchanged.
     */
    public void postDeviceToken(String deviceToken)
    {
        _fetchManager.startPosting();

        if(deviceToken != null)
        {
            DeviceToken token = new DeviceToken(ServerUtils.CRYSTAL_SERVER + "/crystal/c2dm_register.cuid", deviceToken);

            _fetchManager.scheduleDataForPost(token);
            _dataStore.setPushRegistered(true);
        }
        else
        {
            // No C2DM token, so post an apns_off instead.
            DeviceToken token = new DeviceToken(ServerUtils.CRYSTAL_SERVER + "/crystal/apns_off.apns", null);
            _fetchManager.scheduleDataForPost(token);
        }
    }

    /**
     * Passed straight to the achievement buffer.
     */
    public void postLeaderboardResult(String leaderboardId, double score, boolean isLowerBetter, boolean cleanSlate)
    {
        _achievementBuffer.postLeaderboardResult(leaderboardId, score, isLowerBetter, cleanSlate);
    }

    /**
     * The whole joined string is lowercased before hashing, including the offer id. The post is
     * sent as a NullPost at leaderboard priority.
     */
    public void postOffer(String offerId)
    {
        String hashedInput = offerId + _appId + _secretKey + KSecretKey2;
        hashedInput = hashedInput.toLowerCase();

        String urlParams = "payPerActionID=" + offerId + "&sig=" + StringUtils.hexHashForString(hashedInput);
        String url = ServerUtils.CRYSTAL_SERVER + "/crystal/post_earned_vc?" + urlParams;

        NullPost nullPost = new NullPost(url);
        nullPost.setFetchPriority(FetchPriority.LeaderboardData, 0);

        _fetchManager.scheduleDataForPost(nullPost);
    }

    /**
     * Keeps the result for buttonPressed. When showing the scoreboard, it opens an offline dialog
     * with one button or a two-button question, depending on the connection. Without the
     * scoreboard it posts straight away. The assert is checked only when assertions are enabled.
     */
    public void postResultForLastChallenge(double result, boolean shouldPresentScoreboard)
    {
        if(DLog.isInfoLoggingEnabled())
            DLog.info("PrivateSession", "+PrivateSession::postResultForLastChallenge( " + result + ", " + shouldPresentScoreboard + " )");

        String challengeID = _dataStore.challengeID();

        assert challengeID != null;

        if(DLog.isInfoLoggingEnabled())
            DLog.info("PrivateSession", "PrivateSession::postResultForLastChallenge - Posting result " + result + " for challenge " + challengeID);

        _pendingResult = result;

        if(shouldPresentScoreboard)
        {
            ModalView mv = null;
            UIDescription dialog = null;
            String title = "Challenge Results";
            String message = null;
            String button1 = "Yes";
            String button2 = "No";

            // With no connection, the dialog asks the user to come back later. The button still
            // queues the post through the fetch manager.
            if(_reachability.status() == ReachabilityStatus.NoConnection)
            {
                _dialogState = ModalDialogState.PostChallengeResultsUnreachable;
                message = "Thank you for completing the challenge. Please start this game again when you have an Internet connection in order to post your results.";
                dialog = UIDescription.uiDescriptionForOneButtonDialog(title, message, "OK");
            }
            else
            {
                _dialogState = ModalDialogState.PostChallengeResults;
                message = "You have completed a challenge. Would you like to view the results?";
                dialog = UIDescription.uiDescriptionForTwoButtonDialog(title, message, button1, button2);
            }

            if(DLog.isDebugLoggingEnabled())
                DLog.debug("PrivateSession", "PrivateSession::postResultForLastChallenge - creating dialog, active layout = " + _activeLayout);

            // Needs a layout set earlier through setActiveLayout to host the dialog, and this
            // session is passed in as the dialog's delegate.
            mv = new ModalView(context(), dialog, _activeLayout, this);

            if(DLog.isDebugLoggingEnabled())
                DLog.debug("PrivateSession", "PrivateSession::postResultForLastChallenge - showing dialog");

            mv.show();
        }
        else
        {
            if(DLog.isInfoLoggingEnabled())
                DLog.info("PrivateSession", "PrivateSession::postResultForLastChallenge - posting challenge");

            postChallengeResult(result, false);
        }
    }

    public void presentPopupNotification(String title, String body)
    {
        presentPopupNotification(title, body, true);
    }

    /**
     * Shows the popup at once when none is on screen, or queues it. achievementFinishedDisplaying
     * drains the queue one popup at a time.
     */
    public void presentPopupNotification(String title, String body, boolean displayQueue)
    {
        synchronized(this)
        {
            if(DLog.isInfoLoggingEnabled())
                DLog.info("Crystal", "PrivateSession.presentPopupNotification title:" + title + " body:" + body);

            if(_displayingPopup == false)
            {
                if(DLog.isInfoLoggingEnabled())
                    DLog.info("AchievementPopup", "_displayingPopup == false");

                _displayingPopup = true;
                AchievementPopup popup = new AchievementPopup(context(), _activeLayout, title, body);
                popup.show();
            }
            else
            {
                if(DLog.isInfoLoggingEnabled())
                    DLog.info("AchievementPopup", "queuing popup");

                InternalPopupDetails popupDets = new InternalPopupDetails(title, body);
                _awaitingPopups.add(popupDets);
            }
        }
    }

    public Reachability reachability()
    {
        return _reachability;
    }

    /**
     * With the navigation or tablet UI open, the notice is shown in place, linked to the server
     * path for the type. Otherwise a popup appears, titled as a result when the type starts with
     * "challenge_results".
     */
    public void receivedNotification(String type, String text)
    {
        CrystalUserInterfaceType uiType = isCrystalUiActive();
        if((uiType == CrystalUserInterfaceType.GlobalNavigationActivity) || (uiType == CrystalUserInterfaceType.PadTab))
        {
            String url = ServerUtils.CRYSTAL_SERVER + "/crystal/" + type;

            // Returns null when the controller has been collected.
            NavigationController navController = navigationController();
            navController.displayIncomingPushNotice(text, url, PRIVATE_SESSION_NAV_CONTROLLER_TAB_ID_CHALLENGES);
        }
        else
        {
            String title = type.startsWith("challenge_results") ? "Incoming Challenge Result" : "Incoming Challenge";
            String body = "Please open Crystal for more information";

            presentPopupNotification(title, body);
        }
    }

    public void runOnMainThread(Runnable item)
    {
        // Runs on the thread that created the handler in init.
        _handler.post(item);
    }

    public void runOnMainThread(Runnable item, int millisecondsInFuture)
    {
        _handler.postDelayed(item, millisecondsInFuture);
    }

    public String secretKey()
    {
        return _secretKey;
    }

    public String sessionId()
    {
        return _analyticsCurrentSessionId;
    }

    public boolean sessionInitialised()
    {
        return _sessionInitialised;
    }

    public int sessionMinsSinceStart()
    {
        return _currentSessionMinutes;
    }

    public void setActiveLayout(RelativeLayout layout)
    {
        _activeLayout = layout;
    }

    public void setAnalyticsOptOut(boolean optOut)
    {
        _optOutOfAnalytics = optOut;
    }

    public void setAttachableUserInterfaceDelegate(IAttachableUserInterfaceDelegate delegate)
    {
        // Held weakly, so attachableUserInterfaceDelegate can return null.
        _attachableUserInterfaceDelegate = new WeakReference(delegate);
    }

    public void setContext(Context context)
    {
        synchronized(this)
        {
            _context = context;
        }
    }

    public void setCrystalDelegate(CrystalDelegate delegate)
    {
        synchronized(this)
        {
            _delegate = delegate;
        }
    }

    public void setCurrentActivity(Activity activity)
    {
        _currentActivity = new WeakReference(activity);
    }

    public void setFacebookDoLogoutRefresh(boolean shouldRefresh)
    {
        _facebookDoLogoutRefresh = shouldRefresh;
    }

    /**
     * Also notifies the game delegate, so that delegate must already be set.
     */
    public void setInAppPurchaseSupported(boolean supported)
    {
        _inAppPurchaseSupported = supported;

        delegate().inAppPurchaseSupported(supported);
    }

    protected void setLocation(Location location)
    {
        _currentLocation = location;
    }

    public void setNavController(NavigationController navController)
    {
        _rootNavActivity = new WeakReference<NavigationController>(navController);
    }

    public void setSupportedOrientations(List<Integer> supportedOrientations)
    {
        // Copies the list, so later changes to the caller's list do not affect it.
        _orientationList = new ArrayList(supportedOrientations);
    }

    public void setTwitterDoLogoutRefresh(boolean shouldRefresh)
    {
        _twitterDoLogoutRefresh = shouldRefresh;
    }

    public void setUserWasAskedForFacebookInput(boolean wasAsked)
    {
        _userWasAskedForFacebookInput = wasAsked;
    }

    public boolean shouldLaunchChallenges()
    {
        // Only a URI whose text starts with "crystal" counts.
        return _pendingIncomingUrl != null && _pendingIncomingUrl.startsWith("crystal");
    }

    public boolean shouldShowDialog()
    {
        return true;
    }

    public void startLocationWatcher()
    {
        _locWatcher.startUpdating();
    }

    public List<Integer> supportedOrientations()
    {
        return _orientationList;
    }

    public Twitter twitter()
    {
        return _twitter;
    }

    public boolean twitterDoLogoutRefresh()
    {
        return _twitterDoLogoutRefresh;
    }

    /**
     * Any UI other than None also tells the login handler that a UI is open.
     */
    public void uiHasBeenActivated(CrystalUserInterfaceType newUi)
    {
        _activeUserInterfaceType = newUi;

        // if no ui is active, don't tell player
        if(_activeUserInterfaceType != CrystalUserInterfaceType.None)
            _loginHandler.uiHasBeenActivated();
    }

    public boolean userWasAskedForFacebookInput()
    {
        return _userWasAskedForFacebookInput;
    }

    public UUID uuid()
    {
        return _uuid;
    }
}
