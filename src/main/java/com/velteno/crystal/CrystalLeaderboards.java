/*
 * Reads, fetches and reports leaderboard data for games. Each leaderboard is keyed by a signed URL
 * that urlForLeaderboard builds from the game config ID, the leaderboard type and the requested
 * category bitmask. The getters only read what the session's fetch manager has cached for that
 * URL, and can optionally start downloadLeaderboardData. downloadLeaderboardData throttles
 * refetches per game ID using a map of last request times, registers this object as an observer
 * under the URL and queues the fetch. When the notification arrives, onNotification parses the
 * game ID and type back out of the URL and passes each category present to the static delegate.
 * Posting a score forgets the game's last request time, so the next download bypasses the cache.
 */
package com.velteno.crystal;

import android.net.Uri;

import com.velteno.crystal.utils.ServerUtils;
import com.velteno.crystal.http.FetchManager;
import com.velteno.crystal.http.FetchManagerResourceStatus;
import com.velteno.crystal.serverdata.FetchPriority;
import com.velteno.crystal.serverdata.LeaderboardData;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.NotificationUtils;
import com.velteno.crystal.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrystalLeaderboards implements NotificationReceiver {
    private static final String KSecretKey2 = "YOUR_SECRET_KEY_2";
    private static final String TYPE_THIS_HOUR = "thishour";
    private static final String TYPE_LAST_HOUR = "lasthour";
    private static final String TYPE_TODAY = "today";
    private static final String TYPE_YESTERDAY = "yesterday";
    private static final String TYPE_THIS_WEEK = "thisweek";
    private static final String TYPE_LAST_WEEK = "lastweek";
    private static final String TYPE_THIS_MONTH = "thismonth";
    private static final String TYPE_LAST_MONTH = "lastmonth";
    private static final String TYPE_GLOBAL = "global";
    private static final String TYPE_LOCAL = "local"; // for Local leaderboards
    private static final String TYPE_NATIONAL = "national"; // for National leaderboards
    /**
     * Bit flags meant to be OR-ed together for setCategoriesToGet. One flag at a time is also
     * passed back to the delegate as the category argument.
     */
    public static final int CATEGORY_TOP_20 = 1;
    public static final int CATEGORY_TOP_20_FRIENDS = 2;
    public static final int CATEGORY_RANDOM_20 = 4;
    public static final int CATEGORY_CURRENT_USER = 8;

    /**
     * Time of the last queued fetch for each game config ID. It is keyed by ID alone, so all
     * leaderboard types of one game share one timestamp. A missing key makes
     * downloadLeaderboardData clear the cache and refetch.
     */
    private HashMap<String, Date> _lastRequestTimes = new HashMap<String, Date>();
    /**
     * Bitmask of the CATEGORY_ flags, read each time a URL is built. For example, 5 (TOP_20 |
     * RANDOM_20) appends &top=1&rand=1, and zero appends no category parameters. Because it is
     * part of the URL, changing it changes both the cache key and the notification name.
     */
    private int _categoriesToGet;
    /**
     * Static, so setDelegate and setUnityDelegate on any instance replace the single receiver
     * shared by all instances.
     */
    private static CrystalLeaderboardsDelegate _delegate;
    
    public class Entry {
        private String _username;
        private int _position;
        private String _percentile;
        private double _score;

        /**
         * Missing fields fall back to defaults: position -1 and score 0, while optString gives an
         * empty string for username and percentile.
         */
        private Entry(JSONObject entry) {
            _username = entry.optString("username");
            _position = entry.optInt("position", -1);
            _percentile = entry.optString("percentile");
            _score = entry.optDouble("score", 0);
        }

        public String percentile() {
            return _percentile;
        }

        public int position() {
            return _position;
        }

        public double score() {
            return _score;
        }

        public String username() {
            return _username;
        }
    }

    /**
     * Cache lookup only: returns whatever the fetch manager holds for this URL, or null, and never
     * starts a download.
     */
    private LeaderboardData dataForLeaderboard(String gameConfigID, CrystalLeaderboardType type) {
        String url = urlForLeaderboard(gameConfigID, type);
        PrivateSession privateSession = PrivateSession.sharedInstance();
        return (LeaderboardData)privateSession.fetchManager().serverDataForUrl(url);
    }

    /**
     * Same lookup, but queues a download when nothing is cached. The value returned is still the
     * null cache result, not the downloaded data.
     */
    private LeaderboardData dataForLeaderboard(String gameConfigID, CrystalLeaderboardType type, boolean getImmediateIfNotAvailable) {
        String url = urlForLeaderboard(gameConfigID, type);
        PrivateSession privateSession = PrivateSession.sharedInstance();
        LeaderboardData leaderboardData = (LeaderboardData)privateSession.fetchManager().serverDataForUrl(url);
        if (leaderboardData == null) {
            this.downloadLeaderboardData(gameConfigID, type, getImmediateIfNotAvailable);
        }
        return leaderboardData;
    }

    /**
     * Wraps each array element in an Entry, keeping array order; an empty array gives an empty
     * list.
     */
    private List<Entry> jsonToEntryList(JSONArray source) {
        List<Entry> result = new ArrayList<Entry>();

        JSONObject value;
        for(int i = 0; i < source.length(); i++) {
            value = source.optJSONObject(i);
            result.add(new Entry(value));
        }

        return result;
    }

    /**
     * Inverse of stringForLeaderboardType. An unrecognised string throws IllegalArgumentException,
     * which onNotification catches to fall back to Global.
     */
    private CrystalLeaderboardType leaderboardTypeFromString(String str) {
        CrystalLeaderboardType type;
        if (str.compareTo(TYPE_GLOBAL) == 0) {
            type = CrystalLeaderboardType.Global;
        } else if (str.compareTo(TYPE_LAST_HOUR) == 0) {
            type = CrystalLeaderboardType.LastHour_TEST;
        } else if (str.compareTo(TYPE_LAST_MONTH) == 0) {
            type = CrystalLeaderboardType.LastMonth;
        } else if (str.compareTo(TYPE_LAST_WEEK) == 0) {
            type = CrystalLeaderboardType.LastWeek;
        } else if (str.compareTo(TYPE_LOCAL) == 0) {
            type = CrystalLeaderboardType.Local;
        } else if (str.compareTo(TYPE_NATIONAL) == 0) {
            type = CrystalLeaderboardType.National;
        } else if (str.compareTo(TYPE_THIS_HOUR) ==0 ) {
            type = CrystalLeaderboardType.ThisHour_TEST;
        } else if (str.compareTo(TYPE_THIS_MONTH) == 0) {
            type = CrystalLeaderboardType.ThisMonth;
        } else if (str.compareTo(TYPE_THIS_WEEK) == 0) {
            type = CrystalLeaderboardType.ThisWeek;
        } else if (str.compareTo(TYPE_TODAY) == 0) {
            type = CrystalLeaderboardType.Today;
        } else if (str.compareTo(TYPE_YESTERDAY) == 0) {
            type = CrystalLeaderboardType.Yesterday;
        } else {
            throw new IllegalArgumentException();
        }

        return type;
    }

    public static void setUnityDelegate(CrystalLeaderboardsDelegate delegate) {
        _delegate = delegate;
    }

    /**
     * Maps each type to the value used in the URL's type parameter. onNotification maps it back
     * with leaderboardTypeFromString, so the two tables must stay in step.
     */
    private String stringForLeaderboardType(CrystalLeaderboardType value) {
        String ret = null;
        switch(value) {
            case Global:
                ret = TYPE_GLOBAL;
                break;
            case LastHour_TEST:
                ret = TYPE_LAST_HOUR;
                break;
            case LastMonth:
                ret = TYPE_LAST_MONTH;
                break;
            case LastWeek:
                ret = TYPE_LAST_WEEK;
                break;
            case Local:
                ret = TYPE_LOCAL;
                break;
            case National:
                ret = TYPE_NATIONAL;
                break;
            case ThisHour_TEST:
                ret = TYPE_THIS_HOUR;
                break;
            case ThisMonth:
                ret = TYPE_THIS_MONTH;
                break;
            case ThisWeek:
                ret = TYPE_THIS_WEEK;
                break;
            case Today:
                ret = TYPE_TODAY;
                break;
            case Yesterday:
                ret = TYPE_YESTERDAY;
                break;
        }

        return ret;
    }

    /**
     * Builds the URL that serves as both the cache key and the notification name for a fetch. The
     * sig parameter is the hex hash of the lowercased concatenation of the game config ID, app ID,
     * session secret key and a fixed salt. It therefore varies with the game but not with the type
     * or the categories.
     */
    private String urlForLeaderboard(String gameConfigID, CrystalLeaderboardType type) {
        String leaderboardType = this.stringForLeaderboardType(type);
        PrivateSession privateSession = PrivateSession.sharedInstance();
        String appId = privateSession.appId();
        String secKey = privateSession.secretKey();
        String sigString = (gameConfigID + appId + secKey + "YOUR_SIGNATURE_SALT").toLowerCase();
        String sig = StringUtils.hexHashForString(sigString);
        StringBuffer url = new StringBuffer(ServerUtils.CRYSTAL_SERVER + "/svc/");
        url.append("leaderboard_data?gameConfigID=").append(gameConfigID);
        url.append("&sig=").append(sig);
        url.append("&type=").append(leaderboardType);

        if ((this._categoriesToGet & CATEGORY_TOP_20) != 0) {
            url.append("&top=1");
        }

        if ((this._categoriesToGet & CATEGORY_TOP_20_FRIENDS) != 0) {
            url.append("&frds=1");
        }

        if ((this._categoriesToGet & CATEGORY_RANDOM_20) != 0) {
            url.append("&rand=1");
        }

        if ((this._categoriesToGet & CATEGORY_CURRENT_USER) != 0) {
            url.append("&curUser=1");
        }

        return url.toString();
    }

    public int categoriesToGet() {
        return this._categoriesToGet;
    }

    /**
     * Forgetting every request time makes the next downloadLeaderboardData for any game clear its
     * cached URL and fetch afresh.
     */
    protected void clearBuffer() {
        this._lastRequestTimes.clear();
    }

    /**
     * This overload and its two-argument form default to the Global leaderboard and never queue a
     * download; random20, top20Entries and top20Friends follow the same pattern.
     */
    public Entry currentUser(String gameConfigID) {
        CrystalLeaderboardType leaderboardType = CrystalLeaderboardType.Global;
        return this.currentUser(gameConfigID, leaderboardType);
    }
    
    public Entry currentUser(String gameConfigID, CrystalLeaderboardType type) {
        boolean download = false;
        return this.currentUser(gameConfigID, type, download);
    }
    
    /**
     * Reads the current-user record from the cache only. Returns null if nothing is cached or the
     * cached data has no current user. Only in that case, when the flag is set, it queues a
     * download whose result reaches the delegate rather than this return value.
     */
    public Entry currentUser(String gameConfigID, CrystalLeaderboardType type, boolean getImmediateIfNotAvailable) {
        LeaderboardData data = this.dataForLeaderboard(gameConfigID, type);
        Entry result = null;

        JSONObject value;
        if ((data != null) && ((value = data.currentUser()) != null)) {
            result = new Entry(value);
        }

        if (result == null && getImmediateIfNotAvailable) {
            this.downloadLeaderboardData(gameConfigID, type, getImmediateIfNotAvailable);
        }

        return result;
    }

    public void downloadLeaderboardData(String gameConfigID) {
        CrystalLeaderboardType leaderboardType = CrystalLeaderboardType.Global;
        this.downloadLeaderboardData(gameConfigID, leaderboardType);
    }
    
    public void downloadLeaderboardData(String gameConfigID, CrystalLeaderboardType type) {
        boolean getImmediateIfNotAvailable = false;
        this.downloadLeaderboardData(gameConfigID, type, getImmediateIfNotAvailable);
    }
    
    /**
     * Decides whether to queue a fetch. A game never requested (or forgotten by
     * postLeaderboardResult or clearBuffer) always fetches, after its cached URL is cleared. A
     * game with cached data returns at once unless getImmediateIfNotAvailable is true, and even
     * then refetches only if its last request is at least 30 minutes old. A previously requested
     * game with nothing cached fetches again.
     */
    public void downloadLeaderboardData(String gameConfigID, CrystalLeaderboardType type, boolean getImmediateIfNotAvailable) {
        LeaderboardData data = this.dataForLeaderboard(gameConfigID, type);
        // Forcing data to null here guarantees that the fetch below runs for a game not requested
        // before.
        if (this._lastRequestTimes.containsKey(gameConfigID) == false) {
            data = null;
            // No request has been made for this leaderboard yet, so clear the URL from the
            // fetch manager cache to make sure fresh leaderboard data is fetched.
            String url = this.urlForLeaderboard(gameConfigID, type);
            PrivateSession privateSession = PrivateSession.sharedInstance();
            FetchManager fetchManager = privateSession.fetchManager();
            fetchManager.clearUrlFromCache(url);
            // check that clearing the cache worked.
            if (DLog.isDebugLoggingEnabled() && this.dataForLeaderboard(gameConfigID, type) != null) {
                DLog.debug("CrystalLeaderboards", "Did not clear leaderboard url from cache " + url);
            }
        }

        if (data != null) {
            if (getImmediateIfNotAvailable == false) {
                return;
            }

            // Example: a request made 12 minutes ago falls after the 30-minutes-ago mark, so this
            // returns. One made 45 minutes ago does not, so the fetch below runs. A key holding a
            // null date skips the throttle entirely.
            Date lastRequestForGameConfigID = this._lastRequestTimes.get(gameConfigID);
            if (lastRequestForGameConfigID != null) {
                Calendar thirtyMinutesAgo = Calendar.getInstance();
                thirtyMinutesAgo.add(Calendar.MINUTE, -30);
                Calendar lastRequest = Calendar.getInstance();
                lastRequest.setTime(lastRequestForGameConfigID);
                if (lastRequest.after(thirtyMinutesAgo)) {
                    return;
                }
            }
        }

        // The time is recorded before queueing, so another call within 30 minutes sees the game as
        // already requested.
        Date newRequestTime = new Date();
        this._lastRequestTimes.put(gameConfigID, newRequestTime);

        String url = this.urlForLeaderboard(gameConfigID, type);
        LeaderboardData leaderboardData = new LeaderboardData(url);
        NotificationCentre notificationCentre = NotificationCentre.sharedInstance();
        // Removing and then adding leaves one registration of this object under the URL when the
        // same leaderboard is requested repeatedly.
        notificationCentre.removeObserver(url, this);
        notificationCentre.addObserver(url, this);
        PrivateSession privateSession = PrivateSession.sharedInstance();
        // The result comes back through onNotification, with this URL as the notification name.
        privateSession.fetchManager().queueServerData(leaderboardData, FetchPriority.LeaderboardData, 0);
    }

    /**
     * Called when a queued fetch finishes. The notification name is the URL from
     * urlForLeaderboard, so its gameConfigID and type query parameters identify the leaderboard.
     */
    @Override
    public void onNotification(String notificationName, Object data) {
        if (_delegate == null) {
            if (DLog.isInfoLoggingEnabled()) {
                DLog.info("CrystalLeaderboards", "NULL delegate on leaderboard object");
            }
            return;
        }

        Uri uri = Uri.parse(notificationName);
        String gameConfigID = uri.getQueryParameter("gameConfigID");
        String typeString = uri.getQueryParameter("type");
        // Global is used when the type parameter is not recognised.
        CrystalLeaderboardType type = CrystalLeaderboardType.Global;
        try {
            type = this.leaderboardTypeFromString(typeString);
        } catch(IllegalArgumentException ex) {
            ; // Ignore
        }

        FetchManagerResourceStatus status = NotificationUtils.resourceStatus(data);
        if (DLog.isInfoLoggingEnabled()) {
            DLog.info("CrystalLeaderboards", "leaderboard = " + gameConfigID);
        }

        if (DLog.isInfoLoggingEnabled()) {
            DLog.info("CrystalLeaderboards", "leaderboard status = " + status.toString());
        }

        // Only a ResourceAvailable status with a game ID reaches the delegate; any other status is
        // logged and dropped.
        if ((gameConfigID != null) && (status == FetchManagerResourceStatus.ResourceAvailable)) {
            PrivateSession privateSession = PrivateSession.sharedInstance();
            FetchManager fetchManager = privateSession.fetchManager();
            // The notification name is the URL, which is also the cache key for the fetched data.
            LeaderboardData leaderboardData = (LeaderboardData)fetchManager.serverDataForUrl(notificationName);
            // The same dataAvailable flag is sent with every delegate call below.
            boolean dataAvailable = (leaderboardData != null) && leaderboardData.dataAvailable();
            if ((leaderboardData == null) || (_delegate == null)) {
                if (DLog.isInfoLoggingEnabled()) {
                    DLog.info("CrystalLeaderboards", "NULL leaderboard returned");
                }
                
                return;
            }

            if (DLog.isInfoLoggingEnabled()) {
                DLog.info("CrystalLeaderboards", "Valid leaderboard returned");
            }

            JSONArray userJsonArray;
            List<Entry> entries;
            // One delegate call per category the response contains, in the order top 20, friends,
            // random 20, current user. Categories missing from the response produce no call,
            // whatever _categoriesToGet asked for.
            if ((userJsonArray =leaderboardData.top20Entries()) != null) {
                entries = this.jsonToEntryList(userJsonArray);
                _delegate.crystalLeaderboardUpdated(dataAvailable, gameConfigID, type, entries, CATEGORY_TOP_20);
            }

            if ((userJsonArray = leaderboardData.top20Friends()) != null) {
                entries = this.jsonToEntryList(userJsonArray);
                _delegate.crystalLeaderboardUpdated(dataAvailable, gameConfigID, type, entries, CATEGORY_TOP_20_FRIENDS);
            }

            if ((userJsonArray = leaderboardData.random20()) != null) {
                entries = this.jsonToEntryList(userJsonArray);
                _delegate.crystalLeaderboardUpdated(dataAvailable, gameConfigID, type, entries, CATEGORY_RANDOM_20);
            }

            JSONObject userJson;
            // The current user is a single object, wrapped in a one-element list to fit the
            // delegate signature.
            if ((userJson = leaderboardData.currentUser()) != null) {
                Entry entry = new Entry(userJson);
                entries = new ArrayList<Entry>();
                entries.add(entry);
                _delegate.crystalLeaderboardUpdated(dataAvailable, gameConfigID, type, entries, CATEGORY_CURRENT_USER);
            }
        }
    }

    /**
     * Dropping the game's request time makes the next downloadLeaderboardData treat the game as
     * never requested, so it clears the cached leaderboard and refetches. The score itself is sent
     * by the private session.
     */
    public void postLeaderboardResult(String gameConfigID, double score, boolean isLowerBetter, boolean cleanSlate) {
        if (_lastRequestTimes != null) {
            this._lastRequestTimes.remove(gameConfigID);
        }

        PrivateSession privateSession = PrivateSession.sharedInstance();
        privateSession.postLeaderboardResult(gameConfigID, score, isLowerBetter, cleanSlate);
    }

    public List<Entry> random20(String gameConfigID) {
        CrystalLeaderboardType leaderboardType = CrystalLeaderboardType.Global;
        return this.random20(gameConfigID, leaderboardType);
    };

    public List<Entry> random20(String gameConfigID, CrystalLeaderboardType type) {
        boolean getImmediateIfNotAvailable = false;
        return this.random20(gameConfigID, type, getImmediateIfNotAvailable);
    }

    /**
     * Cache-only like currentUser: null means no cached random-20 array. When the flag is set, a
     * download is then queued and its result arrives through the delegate.
     */
    public List<Entry> random20(String gameConfigID, CrystalLeaderboardType type, boolean getImmediateIfNotAvailable) {
        LeaderboardData data = this.dataForLeaderboard(gameConfigID, type);
        List<Entry> result = null;
        if (data != null) {
            JSONArray userJsonArray;
            if ((userJsonArray = data.random20()) != null) {
                result = this.jsonToEntryList(userJsonArray);
            }
        }

        if (result == null && getImmediateIfNotAvailable) {
            this.downloadLeaderboardData(gameConfigID, type, getImmediateIfNotAvailable);
        }

        return result;
    }

    public void setCategoriesToGet(int categoriesToGet) {
        this._categoriesToGet = categoriesToGet;
    }

    public void setDelegate(CrystalLeaderboardsDelegate delegate) {
        _delegate = delegate;
    }

    public List<Entry> top20Entries(String gameConfigID) {
        CrystalLeaderboardType leaderboardType = CrystalLeaderboardType.Global;
        return this.top20Entries(gameConfigID, leaderboardType);
    }

    public List<Entry> top20Entries(String gameConfigID, CrystalLeaderboardType type) {
        boolean getImmediateIfNotAvailable = false;
        return this.top20Entries(gameConfigID, type, getImmediateIfNotAvailable);
    }

    /**
     * Cache-only like random20, reading the top-20 array.
     */
    public List<Entry> top20Entries(String gameConfigID, CrystalLeaderboardType type, boolean getImmediateIfNotAvailable) {
        LeaderboardData data = this.dataForLeaderboard(gameConfigID, type);
        List<Entry> result = null;
        if (data != null) {
            JSONArray userJsonArray;
            if (( userJsonArray = data.top20Entries()) != null) {
                result = this.jsonToEntryList(userJsonArray);
            }
        }

        if (result == null && getImmediateIfNotAvailable) {
            this.downloadLeaderboardData(gameConfigID, type, getImmediateIfNotAvailable);
        }

        return result;
    }

    public List<Entry> top20Friends(String gameConfigID) {
        CrystalLeaderboardType leaderboardType = CrystalLeaderboardType.Global;
        return this.top20Friends(gameConfigID, leaderboardType);
    };

    public List<Entry> top20Friends(String gameConfigID, CrystalLeaderboardType type) {
        boolean getImmediateIfNotAvailable = false;
        return this.top20Friends(gameConfigID, type, getImmediateIfNotAvailable);
    }
    
    /**
     * Cache-only like random20, reading the friends array.
     */
    public List<Entry> top20Friends(String gameConfigID, CrystalLeaderboardType type, boolean getImmediateIfNotAvailable) {
        LeaderboardData data = this.dataForLeaderboard(gameConfigID, type);
        List<Entry> result = null;
        if (data != null) {
            JSONArray userJsonArray;
            if ((userJsonArray = data.top20Friends()) != null) {
                result = this.jsonToEntryList(userJsonArray);
            }
        }

        if ((result == null) && getImmediateIfNotAvailable) {
            this.downloadLeaderboardData(gameConfigID, type, getImmediateIfNotAvailable);
        }

        return result;
    }
}
