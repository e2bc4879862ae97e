/*
 * Keeps device-side state in a SQLite database and keeps analytics, including per-element
 * impression records, as JSON in a file in the app's private files directory. The constructor only
 * builds the helper. open() must run first: it gets a writable database, which creates the schema
 * on first use, and loads the analytics file. close() closes the database and writes the analytics
 * back. The Settings, Push and Login tables are written through one upsert helper each, which
 * updates every row or inserts the first one, while the achievement, score, cache, post and token
 * tables are read and written by a key column. Usage events are stored as JSON text in Usage,
 * moved in one batch to ReadyUsage, and read back in insertion order.
 */
package com.velteno.crystal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.velteno.crystal.serverdata.AbstractServerData;
import com.velteno.crystal.serverdata.UIElement;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.FileUtils;
import com.velteno.crystal.utils.JSONUtils;
import com.velteno.crystal.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles backend data
 */
public class DataStore {

    /**
     * File name joined to the files directory in both openAnalyticsFile and writeAnalyticsToFile,
     * so the read and the write hit the same path.
     */
    private static final String ANALYTICS_FILE = "analytics.txt";

    /**
     * Slot of an impression array that holds the app id, which becomes the key in the impressions
     * map.
     */
    private final int IMPRESSION_APP_ID_IDX = 1;
    /**
     * Slot of an impression list that holds the list of timestamps in seconds.
     */
    private final int IMPRESSION_TIMESTAMPS_IDX = 5;

    /**
     * Maps an app id to the impression list built by populateImpressionData. It is created lazily,
     * so it stays null until an impression is loaded or logged, and impressionsDictionary() hands
     * out this same map.
     */
    private HashMap<String, ArrayList> _impressionsDictionary;

    /**
     * Whole analytics JSON as read in openAnalyticsFile. It is null before open(), and
     * writeAnalyticsToFile does nothing while it is null.
     */
    private JSONObject _analyticsDictionary;

    private DBHelper _dbHelper;
    /**
     * Set only by open(). Every query and write method calls into it directly, so calling one
     * before open() throws a NullPointerException.
     */
    private SQLiteDatabase _db;

    private Context _context;

    /**
     * Only builds the helper. No database file is opened or created until open() calls
     * getWritableDatabase.
     */
    public DataStore(Context context) {
        _context = context;
        _dbHelper = new DBHelper(_context, DBHelper.KDatabaseName, null, DBHelper.KDatabaseVersion);
    }

    /**
     * Loads the JSONArray of impressions (if any is present) into the impressions dictionary
     *
     * @param jsonImpressions - JSONArray of impressions from the Crystal platform to load
     */
    private void loadImpressionsData(JSONArray jsonImpressions) {

        if (DLog.isDebugLoggingEnabled()) {
            DLog.debug("Crystal", "DataStore - loadImpressionsData Started: Loading impressions - " + jsonImpressions);
        }

        try {
            // A null array skips all loading; the map is left as it was, possibly still null.
            if (jsonImpressions != null) {

                // An existing map is reused, so entries from earlier calls stay, and an entry with
                // the same app id is replaced.
                if (_impressionsDictionary == null) {
                    _impressionsDictionary = new HashMap<String, ArrayList>();
                }

                for (int i = 0; i < jsonImpressions.length(); i++) {

                    // Each element is expected to be a JSONArray in the slot layout that
                    // populateImpressionData reads.
                    JSONArray arrayImpressionData = (JSONArray) jsonImpressions.get(i);

                    if (arrayImpressionData != null) {

                        // Passing -1 tells populateImpressionData to add no timestamp of its own,
                        // because the stored stamps are read from slot 5 just below.
                        ArrayList dataImpression = populateImpressionData(arrayImpressionData, -1);

                        ArrayList arrayImpressionTimestamps = new ArrayList();
                        // Slot 5 holds the timestamps as the JSON array that getImpressionData
                        // writes. Each element is read as a string and converted to a long.
                        JSONArray jsonImpressionStamps = arrayImpressionData.getJSONArray(IMPRESSION_TIMESTAMPS_IDX);

                        if (jsonImpressionStamps != null) {
                            // getString also turns numeric elements into text, so both ["42"] and
                            // [42] give the long 42.
                            for (int j = 0; j < jsonImpressionStamps.length(); j++) {
                                // Timestamps are parsed from their string form
                                arrayImpressionTimestamps.add(Long.parseLong(jsonImpressionStamps.getString(j)));
                            }

                            // Inserts the parsed stamps list at slot 5 of the copied impression
                            // list.
                            dataImpression.add(IMPRESSION_TIMESTAMPS_IDX, arrayImpressionTimestamps);
                        }

                        // Here the app id must be a JSON string for the cast; logImpressionData,
                        // by contrast, also accepts numeric ids.
                        String impressionAppID = (String) arrayImpressionData.get(IMPRESSION_APP_ID_IDX);

                        // Entries whose app id is null or empty are dropped, and a later entry
                        // with the same id overwrites an earlier one.
                        if (dataImpression != null && !StringUtils.isNullOrEmpty(impressionAppID)) {
                            _impressionsDictionary.put(impressionAppID, dataImpression);
                        }
                    }
                }
            }

            if (_impressionsDictionary == null) {
                if (DLog.isDebugLoggingEnabled()) {
                    DLog.debug("Crystal", "DataStore - Impressions Dictionary is null or empty");
                }
            }

        } catch (JSONException jsonEx) {
            // A parse error ends the loop early, and entries put before the failing element stay
            // in the map.
            if (DLog.isErrorLoggingEnabled()) {
                DLog.error("Crystal", "DataStore - loadImpressionsData error parsing impressions info - " + jsonImpressions);
            }
            jsonEx.printStackTrace();
        }
    }

    /**
     * Returns a new fixed-size list that represents a null usage data
     */
    private List<Object> nullUsageArray() {

        // Seven slots: logUsageData fills index 0 with the time, and the tab and UI loggers fill 1
        // (category) and 6 (value). Arrays.asList gives a fixed-size list, so set works but add or
        // remove would throw UnsupportedOperationException. The cast fixes the element type as
        // Object.
        return Arrays.asList((Object) null, null, null, null, null, null, null);
    }

    /**
     * Convenience method to read the analytics dictionary into the _analyticsDictionary
     */
    private void openAnalyticsFile() {

        if (DLog.isInfoLoggingEnabled()) {
            DLog.info("Crystal", "DataStore - Attempting to read the Analytics Dictionary");
        }

        // App-private internal storage directory of the context.
        String docsDir = _context.getFilesDir().getPath();
        String analyticsPath = docsDir + "/" + ANALYTICS_FILE;

        // The result replaces any earlier dictionary as a whole; its "impressions" array, if
        // present, is then merged into the impressions map.
        _analyticsDictionary = FileUtils.readJsonFromFile(analyticsPath);

        // When the key is absent the impressions map is left untouched.
        if (_analyticsDictionary.has("impressions")) {

            try {

                JSONArray jsonImpressions = (JSONArray) _analyticsDictionary.get("impressions");

                loadImpressionsData(jsonImpressions);

            } catch (JSONException jsonEx) {
                if (DLog.isErrorLoggingEnabled()) {
                    DLog.error("Crystal", "DataStore - openAnalyticsFile: error parsing impressions info");
                }
                jsonEx.printStackTrace();
            }
        }

        if (_analyticsDictionary == null) {
            if (DLog.isDebugLoggingEnabled()) {
                DLog.debug("Crystal", "DataStore - Analytics Dictionary is null or empty");
            }
        }
    }

    /**
     * Reads the impression JSONArray in to the ArrayList
     *
     * @param impressionInfo - JSONArray impression data
     * @return ArrayList - impression data in ArrayList format
     */
    private ArrayList<Object> populateImpressionData(JSONArray impressionInfo, long logTimeStamp) {

        // The list is created inside the try, so the method returns a list even on a
        // JSONException; in that case only the slots before the failing index are filled.
        ArrayList<Object> arrayImpressionData = null;

        try {
            // Initial capacity only; the list grows past six as needed.
            arrayImpressionData = new ArrayList<Object>(6);

            // Slots 0 to 4 copy the raw JSON values (strings, numbers or nested arrays) unchanged.
            // The adds must run in index order, since add(index, value) needs index <= size.
            arrayImpressionData.add(0, impressionInfo.get(0));
            arrayImpressionData.add(IMPRESSION_APP_ID_IDX, impressionInfo.get(IMPRESSION_APP_ID_IDX));

            arrayImpressionData.add(2, impressionInfo.get(2));

            arrayImpressionData.add(3, impressionInfo.get(3));

            arrayImpressionData.add(4, impressionInfo.get(4));

            // Slot 5 starts as null, which callers read as no timestamps.
            arrayImpressionData.add(IMPRESSION_TIMESTAMPS_IDX, null);

            // -1 is the no-timestamp sentinel. loadImpressionsData passes it, while
            // logImpressionData passes the current time in epoch seconds.
            if (logTimeStamp != -1) {
                // One-element list holding the stamp, for example [42] for logTimeStamp 42.
                ArrayList arrayImpressionTimestamps = new ArrayList();
                arrayImpressionTimestamps.add(logTimeStamp);
                arrayImpressionData.add(IMPRESSION_TIMESTAMPS_IDX, arrayImpressionTimestamps);
            }

        } catch (JSONException jsonEx) {
            if (DLog.isErrorLoggingEnabled()) {
                DLog.error("DataStore", "populateImpressionData - unable to parse Impression info");
            }
            jsonEx.printStackTrace();
        }

        return arrayImpressionData;
    }

    /**
     * Upserts into Login. If any row exists, update with a null where clause changes every row,
     * and otherwise the values become the first row. Only the columns present in the ContentValues
     * change; the others keep their stored values.
     */
    private void updateLogin(ContentValues shiningNewValue) {
        // Really should have a moveToPositionOrInsert: method
        Cursor cursor = _db.query(
                DBHelper.KTableLogin,
                null,
                null,
                null,
                null,
                null,
                null);

        // moveToFirst is true only when the table has at least one row, which picks update over
        // insert.
        if (cursor.moveToFirst()) {
            _db.update(DBHelper.KTableLogin, shiningNewValue, null, null);
        } else {
            _db.insert(DBHelper.KTableLogin, null, shiningNewValue);
        }
        cursor.close();
    }

    /**
     * Same upsert as updateLogin, applied to the Push table.
     */
    private void updatePush(ContentValues shiningNewValue) {
        // Really should have a moveToPositionOrInsert: method
        Cursor cursor = _db.query(
                DBHelper.KTablePush,
                null,
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            _db.update(DBHelper.KTablePush, shiningNewValue, null, null);
        } else {
            _db.insert(DBHelper.KTablePush, null, shiningNewValue);
        }
        cursor.close();
    }

    /**
     * Same upsert, applied to Settings. Every single-column setter below goes through it, so the
     * table holds one row whose columns are filled one at a time.
     */
    private void updateSettings(ContentValues shiningNewValue) {
        // Really should have a moveToPositionOrInsert: method
        Cursor cursor = _db.query(
                DBHelper.KTableSettings,
                null,
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            _db.update(DBHelper.KTableSettings, shiningNewValue, null, null);
        } else {
            _db.insert(DBHelper.KTableSettings, null, shiningNewValue);
        }
        cursor.close();
    }

    /**
     * Looks up the achievement by id. The Got integer reads as true when nonzero, and an unknown
     * id gives false.
     */
    public boolean achievementObtained(String sName) {
        String[] columns = {
                DBHelper.KTableAchievementsGot
        };
        String selection = DBHelper.KTableAchievementsId + "=?";
        // String.valueOf on a null name yields the text "null", so the query then matches only an
        // id stored literally as that text.
        String[] selectionArgs = {String.valueOf(sName)};

        Cursor cursor = _db.query(
                DBHelper.KTableAchievements,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null);

        boolean got = false;
        if (cursor.moveToFirst()) {
            got = cursor.getInt(0) != 0;
        }
        cursor.close();
        return got;
    }

    /**
     * Same lookup as achievementObtained, reading the PopUpShown column instead; an unknown id
     * gives false.
     */
    public boolean achievementPopUpShown(String sName) {
        String[] columns = {
                DBHelper.KTableAchievementsPopUpShown
        };
        String selection = DBHelper.KTableAchievementsId + "=?";
        String[] selectionArgs = {String.valueOf(sName)};

        Cursor cursor = _db.query(
                DBHelper.KTableAchievements,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null);

        boolean shown = false;
        if (cursor.moveToFirst()) {
            shown = cursor.getInt(0) != 0;
        }
        cursor.close();
        return shown;
    }

    /**
     * The existing row for the URL is deleted first because the URL is the Cache primary key, so
     * the insert then replaces the entry rather than colliding with it. The image may be null,
     * which the column allows.
     */
    public void addServerDataToCache(AbstractServerData serverData) {
        removeServerDataFromCache(serverData.url().toString());
        ContentValues shiningNewData = new ContentValues();
        shiningNewData.put(DBHelper.KTableCacheUrl, serverData.url().toString());
        shiningNewData.put(DBHelper.KTableCacheJson, serverData.JsonRepresentation(true));
        shiningNewData.put(DBHelper.KTableCacheImage, serverData.imageData());
        _db.insert(DBHelper.KTableCache, null, shiningNewData);
    }

    /**
     * Posts has no key constraint, so removing the URL first is what keeps at most one queued
     * entry per URL.
     */
    public void addServerDataToPostQueue(AbstractServerData serverData) {
        removeServerDataFromPostQueue(serverData.url().toString());
        ContentValues shiningNewData = new ContentValues();
        shiningNewData.put(DBHelper.KTablePostsUrl, serverData.url().toString());
        shiningNewData.put(DBHelper.KTablePostsJson, serverData.JsonRepresentation(true));
        _db.insert(DBHelper.KTablePosts, null, shiningNewData);
    }

    /**
     * Rebuilds each cached row through serverDataFromJson from its JSON and image. No order is
     * requested, so rows come back in whatever order SQLite scans them, and an empty table gives
     * an empty list.
     */
    public List<AbstractServerData> allServerDataFromCache() {
        String[] columns = {
                DBHelper.KTableCacheUrl,
                DBHelper.KTableCacheJson,
                DBHelper.KTableCacheImage
        };

        Cursor cursor = _db.query(
                DBHelper.KTableCache,
                columns,
                null,
                null,
                null,
                null,
                null);

        LinkedList<AbstractServerData> list = new LinkedList<AbstractServerData>();
        if (cursor.moveToFirst()) {
            do {
                // Column indexes follow the columns array: 0 is the URL (not used here), 1 the
                // JSON and 2 the image, passed as null when the column is NULL.
                AbstractServerData data = AbstractServerData.serverDataFromJson(
                        cursor.getString(1),
                        cursor.isNull(2) ? null : cursor.getBlob(2));
                list.add(data);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return list;
    }

    /**
     * Same as allServerDataFromCache for the post queue, which stores no image, so only the JSON
     * at index 1 is used.
     */
    public List<AbstractServerData> allServerDataInPostQueue() {
        String[] columns = {
                DBHelper.KTablePostsUrl,
                DBHelper.KTablePostsJson
        };

        Cursor cursor = _db.query(
                DBHelper.KTablePosts,
                columns,
                null,
                null,
                null,
                null,
                null);

        List<AbstractServerData> list = new LinkedList<AbstractServerData>();
        if (cursor.moveToFirst()) {
            do {
                AbstractServerData data = AbstractServerData.serverDataFromJson(cursor.getString(1));
                list.add(data);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return list;
    }

    /**
     * Returns the live object, so changes made by callers are written out by writeAnalyticsToFile.
     * It is null before open().
     */
    public JSONObject analyticsDictionary() {
        return _analyticsDictionary;
    }

    /**
     * Reads the first Settings row. Both an empty table and a NULL column give null.
     */
    public String appId() {
        String appId = null;
        String[] columns = {
                DBHelper.KTableSettingsAppId
        };

        Cursor cursor = _db.query(
                DBHelper.KTableSettings,
                columns,
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            appId = cursor.getString(0);
        }
        cursor.close();
        return appId;
    }

    /**
     * Same first-row read as appId, for the challenge config text; null when unset.
     */
    public String challengeConfig() {
        String config = null;
        String[] columns = {
                DBHelper.KTableSettingsChallengeConfig
        };

        Cursor cursor = _db.query(
                DBHelper.KTableSettings,
                columns,
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            config = cursor.getString(0);
        }
        cursor.close();
        return config;
    }

    /**
     * Same first-row read, for the challenge id; null when unset.
     */
    public String challengeID() {
        String ID = null;
        String[] columns = {
                DBHelper.KTableSettingsChallengeID
        };

        Cursor cursor = _db.query(
                DBHelper.KTableSettings,
                columns,
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            ID = cursor.getString(0);
        }
        cursor.close();
        return ID;
    }

    /**
     * Deletes every achievement row, so both flags read false afterwards.
     */
    public void clearAchievements() {
        _db.delete(DBHelper.KTableAchievements, null, null);
    }

    /**
     * Deletes every stored score, so scoreForLeaderboard returns null for all boards.
     */
    public void clearScores() {
        _db.delete(DBHelper.KTableScores, null, null);
    }

    /**
     * Closes the database and then writes the analytics file. The write is reached even if open()
     * never ran, and writeAnalyticsToFile returns early when the dictionary is null.
     */
    public void close() {

        if (DLog.isInfoLoggingEnabled()) {
            DLog.info("Crystal", "DataStore - Closing the database");
        }

        if (_db != null) {
            _db.close();
        }
        writeAnalyticsToFile();
    }

    /**
     * Returns 0 when no row exists or the column is NULL.
     */
    public int currentSessionLength() {
        int length = 0;
        String[] columns = {
                DBHelper.KTableSettingsCurrentSessionLength
        };

        Cursor cursor = _db.query(
                DBHelper.KTableSettings,
                columns,
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            length = cursor.getInt(0);
        }
        cursor.close();
        return length;
    }

    /**
     * Deletes the row for that leaderboard; it has no effect when there is none.
     */
    public void deleteScore(String leaderboard) {
        String selection = DBHelper.KTableScoresLeaderboard + "=?";
        _db.delete(DBHelper.KTableScores, selection, new String[]{String.valueOf(leaderboard)});
    }

    /**
     * Stored as integer 1 or 0 by setFacebookPermission; false when unset.
     */
    public boolean facebookPermission() {
        boolean permission = false;
        String[] columns = {
                DBHelper.KTableSettingsFacebookPermission
        };

        Cursor cursor = _db.query(
                DBHelper.KTableSettings,
                columns,
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            permission = cursor.getInt(0) != 0;
        }
        cursor.close();
        return permission;
    }

    /**
     * Returns false when nothing has been stored, so a fresh database reads as not first run until
     * setFirstRun(true) is written.
     */
    public boolean firstRun() {
        boolean firstRun = false;
        String[] columns = {
                DBHelper.KTableSettingsFirstRun
        };

        Cursor cursor = _db.query(
                DBHelper.KTableSettings,
                columns,
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            firstRun = cursor.getInt(0) != 0;
        }
        cursor.close();
        return firstRun;
    }

    /**
     * Returns false when unset; nonzero integers read as true.
     */
    public boolean haveSeenGlobalNews() {
        boolean seen = false;
        String[] columns = {
                DBHelper.KTableSettingsHaveSeenGlobalNews
        };

        Cursor cursor = _db.query(
                DBHelper.KTableSettings,
                columns,
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            seen = cursor.getInt(0) != 0;
        }
        cursor.close();
        return seen;
    }

    /**
     * Returns the live map, which is null until an impression is loaded or logged.
     */
    public HashMap<String, ArrayList> impressionsDictionary() {
        return _impressionsDictionary;
    }

    /**
     * Calculate if this the first sign in of today, using the last sign in
     * date and the current time.
     *
     * @return false if the last sign in lies within the past 12 hours, else true
     */
    public boolean isFirstSignInToday() {
        // Stays true when no sign-in time has ever been stored.
        boolean firstSignInForDay = true;

        Date lastSignIn = signInTime();

        if (lastSignIn != null) {

            // Not the first sign in if the last one lies between 12 hours ago and now

            Calendar cal12hrsAgo = Calendar.getInstance();
            // Moves this calendar back 12 hours from the current time.
            cal12hrsAgo.add(Calendar.HOUR, -12);

            Calendar calNow = Calendar.getInstance();

            Calendar calLastSign = Calendar.getInstance();
            calLastSign.setTime(lastSignIn);

            // Both bounds are strict, giving a rolling 12-hour window rather than a calendar day.
            // A sign-in 3 hours ago gives false, while one 13 hours ago, or one stamped later than
            // now, gives true.
            if (calLastSign.after(cal12hrsAgo) && calLastSign.before(calNow)) {
                firstSignInForDay = false;
            }
        }

        return firstSignInForDay;
    }

    /**
     * A good counts as locked when any LockedGoods row holds its id, so the result is a plain
     * existence check.
     */
    public boolean isGoodLocked(String goodId) {
        String selection = DBHelper.KTableLockedGoodsGood + "=?";
        String[] selectionArgs = {String.valueOf(goodId)};
        String[] columns = {
                DBHelper.KTableLockedGoodsGood,
        };

        Cursor cursor = _db.query(
                DBHelper.KTableLockedGoods,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null);

        boolean goodLocked = false;
        if (cursor.moveToFirst()) {
            goodLocked = true;
        }

        cursor.close();
        return goodLocked;
    }

    /**
     * Builds or extends the impression entry for one UI element. The element's "impression" field
     * must hold a JSON array string and its "type" field must be non-empty, and otherwise nothing
     * is logged. Any exception is caught, so a failure never reaches the caller.
     */
    public void logImpressionData(UIElement element, boolean isDebugMode) {
        try {
            String strJSONArray = element.stringForField("impression");
            String strImpressionType = element.stringForField("type");

            JSONArray elementJSONArray = null;

            // An empty or missing field leaves the array null, which skips all the work below.
            if (!StringUtils.isNullOrEmpty(strJSONArray)) {
                elementJSONArray = JSONUtils.stringToJsonArray(strJSONArray);
            }

            // The type only gates logging; its value is not stored in the entry.
            if (elementJSONArray != null && !StringUtils.isNullOrEmpty(strImpressionType)) {

                if (_impressionsDictionary == null) {
                    _impressionsDictionary = new HashMap<String, ArrayList>();
                }

                boolean addImpression = false;

                // Log the time of impression
                long currentTimeStamp = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime());
                // optString gives an empty string when slot 1 is absent, which sends the code to
                // the numeric fallback below.
                String strAppID = elementJSONArray.optString(IMPRESSION_APP_ID_IDX);

                if (StringUtils.isNullOrEmpty(strAppID)) {
                    // Check for Numbers as an option
                    long longAppID = elementJSONArray.optLong(IMPRESSION_APP_ID_IDX);
                    // An id of 0 is treated as no id, because optLong returns 0 when the slot
                    // cannot be read as a number.
                    if (longAppID != 0) {
                        strAppID = Long.toString(longAppID);
                    }
                }

                // We have an impression
                if (!StringUtils.isNullOrEmpty(strAppID)) {

                    // Update the timestamps or add new
                    if (_impressionsDictionary.containsKey(strAppID)) {
                        // For an app id that is already known, the current stamp is appended to
                        // that entry's slot 5 list instead of building a new entry.
                        ArrayList arrayImpressionsData = _impressionsDictionary.get(strAppID);
                        ArrayList arrayImpressionsTimestamps = (ArrayList) arrayImpressionsData.get(IMPRESSION_TIMESTAMPS_IDX);

                        if (arrayImpressionsTimestamps == null) {
                            arrayImpressionsTimestamps = new ArrayList();
                        }

                        arrayImpressionsTimestamps.add(currentTimeStamp);

                        _impressionsDictionary.put(strAppID, arrayImpressionsData);

                    } else {
                        addImpression = true;
                    }

                } else {
                    // No app id - then we just add from scratch
                    addImpression = true;
                }

                // A new entry gets slots 0 to 4 copied from the element's array and a one-item
                // timestamp list holding the current seconds.
                if (addImpression) {
                    ArrayList arrayImpressionData = populateImpressionData(elementJSONArray, currentTimeStamp);

                    if (arrayImpressionData != null) {
                        // since we have populated data with timestamp logged above
                        _impressionsDictionary.put(strAppID, arrayImpressionData);
                    }
                }

                // In debug mode the file is written after every impression rather than only at
                // close().
                if (isDebugMode) {
                    writeAnalyticsToFile();
                }
            }

        } catch (Exception e) {
            // The map may already hold a partly applied update when an exception reaches this
            // point.
            if (DLog.isErrorLoggingEnabled()) {
                DLog.error("DataStore", "logImpressionData - Unable to log impression data: " + element.toString(), e);
            }
        }
    }

    /**
     * Overwrites slot 0 with the current epoch seconds; integer division drops the milliseconds,
     * so 1000500 ms becomes 1000. The list must be mutable and non-empty for set(0) to work. The
     * whole list is stored as one JSON text row, and the autoincrement Id keeps the logging order.
     */
    public void logUsageData(List<Object> usageData) {
        Date now = new Date();
        long dateAsSeconds = now.getTime() / 1000;
        usageData.set(0, dateAsSeconds);
        ContentValues shiningNewValue = new ContentValues();
        JSONArray usage = JSONUtils.listToJsonArray(usageData);

        shiningNewValue.put(DBHelper.KTableUsageData, usage.toString());

        _db.insert(DBHelper.KTableUsage, null, shiningNewValue);
    }

    public void logUsageDataForTabActivated(String tabName) {
        // Indexes into the seven-slot array from nullUsageArray; slots 2 to 5 stay null and slot 0
        // is filled with the time by logUsageData.
        final int kDataCategory = 1;
        final int kDataValue = 6;

        List<Object> usageData = nullUsageArray();

        // Category marker that tells tab events apart from "UI_START" events in the stored usage
        // rows.
        usageData.set(kDataCategory, "TAB_ACT");
        usageData.set(kDataValue, tabName);

        logUsageData(usageData);
    }

    public void logUsageDataForUiActivated(String uiName) {
        // Same slot layout as logUsageDataForTabActivated.
        final int kDataCategory = 1;
        final int kDataValue = 6;

        List<Object> usageData = nullUsageArray();

        usageData.set(kDataCategory, "UI_START");
        usageData.set(kDataValue, uiName);

        logUsageData(usageData);
    }

    /**
     * Returns false when unset; stored as 1 or 0 by setLoggedIn.
     */
    public boolean loggedIn() {
        boolean loggedIn = false;
        String[] columns = {
                DBHelper.KTableSettingsLoggedIn
        };

        Cursor cursor = _db.query(
                DBHelper.KTableSettings,
                columns,
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            loggedIn = cursor.getInt(0) != 0;
        }
        cursor.close();
        return loggedIn;
    }

    /**
     * Moves all logged usage into ReadyUsage as one batch. Emptying ReadyUsage first means it ends
     * up holding only the rows copied by this call. The Ids are copied along so that
     * readyToGoUsageData can keep the logging order, and the final delete lets new events collect
     * in Usage again.
     */
    public void moveUsageDataToReadyToGo() {
        // Empty out the ready usage table (just in case)
        _db.delete(DBHelper.KTableReadyUsage, null, null);

        // Now copy the usage table over to the ready to go usage table
        _db.execSQL("INSERT INTO " + DBHelper.KTableReadyUsage +
                " SELECT " + DBHelper.KTableUsageId + ", " + DBHelper.KTableUsageData +
                " FROM " + DBHelper.KTableUsage + ";");

        // Clear the usage table ready for new entries
        _db.delete(DBHelper.KTableUsage, null, null);
    }

    /**
     * Must run before any database method. getWritableDatabase creates the file and runs onCreate
     * on first use, and it can throw SQLiteException. The analytics file is loaded only after the
     * database opens.
     */
    public void open() throws SQLiteException {

        if (DLog.isInfoLoggingEnabled()) {
            DLog.info("Crystal", "DataStore - Attempting to open the database");
        }

        _db = _dbHelper.getWritableDatabase();

        openAnalyticsFile();
    }

    /**
     * Push related methods
     */
    public String pendingPushKey() {
        // Returns null when the Push table is empty or the pending key is NULL.
        String pendingKey = null;
        String[] columns = {
                DBHelper.KTablePushPendingKey
        };

        Cursor cursor = _db.query(
                DBHelper.KTablePush,
                columns,
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            pendingKey = cursor.getString(0);
        }
        cursor.close();
        return pendingKey;
    }

    /**
     * Returns false when no push row exists or the flag is NULL.
     */
    public boolean pushRegistered() {
        boolean registered = false;
        String[] columns = {
                DBHelper.KTablePushRegistered
        };

        Cursor cursor = _db.query(
                DBHelper.KTablePush,
                columns,
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            registered = cursor.getInt(0) != 0;
        }
        cursor.close();
        return registered;
    }

    /**
     * Returns the JSON text of each ready row, ordered by Id ascending and so in the order the
     * events were logged, or an empty list when there are none.
     */
    public List<String> readyToGoUsageData() {
        String[] columns = new String[]{
                DBHelper.KTableUsageId,
                DBHelper.KTableUsageData
        };

        Cursor cursor = _db.query(
                DBHelper.KTableReadyUsage,
                columns,
                null,
                null,
                null,
                null,
                DBHelper.KTableUsageId);

        ArrayList<String> usageData = new ArrayList<String>();

        if (cursor.moveToFirst()) {
            do {
                usageData.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return usageData;
    }

    /**
     * Deletes every cached entry.
     */
    public void removeAllServerDataFromCache() {
        _db.delete(DBHelper.KTableCache, null, null);
    }

    /**
     * Deletes every queued post.
     */
    public void removeAllServerDataFromPostQueue() {
        _db.delete(DBHelper.KTablePosts, null, null);
    }

    /**
     * Removes the cache row whose URL matches exactly.
     */
    public void removeServerDataFromCache(String url) {
        String selection = DBHelper.KTableCacheUrl + "=?";
        _db.delete(DBHelper.KTableCache, selection, new String[]{String.valueOf(url)});
    }

    /**
     * Removes every queued post whose URL matches exactly; Posts has no key, so this can be more
     * than one row.
     */
    public void removeServerDataFromPostQueue(String url) {
        String selection = DBHelper.KTablePostsUrl + "=?";
        _db.delete(DBHelper.KTablePosts, selection, new String[]{String.valueOf(url)});
    }

    /**
     * Substring match: "%" is placed on both sides, so "score" matches any URL containing it.
     * SQLite's LIKE ignores ASCII case by default, and % or _ inside partialUrl act as wildcards.
     */
    public void removeServerDataFromPostQueueByPartialUrl(String partialUrl) {
        String selection = DBHelper.KTablePostsUrl + " LIKE ?";
        _db.delete(DBHelper.KTablePosts, selection, new String[]{"%" + partialUrl + "%"});
    }

    /**
     * Removes the replacement text for the token, if any.
     */
    public void removeTextForToken(String token) {
        String selection = DBHelper.KTableReplacementToken + "=?";
        _db.delete(DBHelper.KTableReplacement, selection, new String[]{String.valueOf(token)});
    }

    /**
     * Removes all text token entries.
     */
    public void resetAllTokens() {
        _db.delete(DBHelper.KTableReplacement, null, null);
    }

    /**
     * Returns null when the leaderboard has no row, so callers can tell "no score" apart from a
     * stored 0.0.
     */
    public Double scoreForLeaderboard(String leaderboard) {
        String selection = DBHelper.KTableScoresLeaderboard + "=?";
        String[] selectionArgs = {String.valueOf(leaderboard)};
        String[] columns = {
                DBHelper.KTableScoresScore
        };

        Cursor cursor = _db.query(
                DBHelper.KTableScores,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null);

        Double score = null;
        if (cursor.moveToFirst()) {
            score = cursor.getDouble(0);
        }

        cursor.close();
        return score;
    }

    /**
     * The URL is the Cache primary key, so at most one row can match. Returns null when the URL is
     * not cached.
     */
    public AbstractServerData serverDataFromCache(String url) {
        String[] columns = {
                DBHelper.KTableCacheUrl,
                DBHelper.KTableCacheJson,
                DBHelper.KTableCacheImage
        };
        String selection = DBHelper.KTableCacheUrl + "=?";
        String[] selectionArgs = {String.valueOf(url)};

        Cursor cursor = _db.query(
                DBHelper.KTableCache,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null);

        AbstractServerData data = null;
        if (cursor.moveToFirst()) {
            data = AbstractServerData.serverDataFromJson(
                    cursor.getString(1),
                    cursor.isNull(2) ? null : cursor.getBlob(2));
        }

        cursor.close();
        return data;
    }

    /**
     * Posts has no key constraint; if several rows share the URL, whichever comes first is used.
     * Returns null when the URL is not queued.
     */
    public AbstractServerData serverDataFromPostQueue(String url) {
        String[] columns = {
                DBHelper.KTablePostsUrl,
                DBHelper.KTablePostsJson
        };
        String selection = DBHelper.KTablePostsUrl + "=?";
        String[] selectionArgs = {String.valueOf(url)};

        Cursor cursor = _db.query(
                DBHelper.KTablePosts,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null);

        AbstractServerData data = null;
        if (cursor.moveToFirst()) {
            data = AbstractServerData.serverDataFromJson(cursor.getString(1));
        }

        cursor.close();
        return data;
    }

    /**
     * True when a cache row exists for the URL; no data is decoded.
     */
    public boolean serverDataInCache(String url) {
        String[] columns = {
                DBHelper.KTableCacheUrl
        };
        String selection = DBHelper.KTableCacheUrl + "=?";
        String[] selectionArgs = {String.valueOf(url)};

        Cursor cursor = _db.query(
                DBHelper.KTableCache,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null);

        boolean contained = cursor.moveToFirst();
        cursor.close();
        return contained;
    }

    /**
     * True when at least one queued post has the URL.
     */
    public boolean serverDataInPostQueue(String url) {
        String[] columns = {
                DBHelper.KTablePostsUrl
        };
        String selection = DBHelper.KTablePostsUrl + "=?";
        String[] selectionArgs = {String.valueOf(url)};

        Cursor cursor = _db.query(
                DBHelper.KTablePosts,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null);

        boolean contained = cursor.moveToFirst();
        cursor.close();
        return contained;
    }

    /**
     * The column holds epoch milliseconds as written by setSessionTimeStamp, rebuilt here into a
     * Date; null when unset.
     */
    public Date sessionTimeStamp() {
        Date timeStamp = null;
        String[] columns = {
                DBHelper.KTableSettingsSessionTimeStamp
        };

        Cursor cursor = _db.query(
                DBHelper.KTableSettings,
                columns,
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            timeStamp = new Date();
            timeStamp.setTime(cursor.getLong(0));
        }
        cursor.close();
        return timeStamp;
    }

    /**
     * For an existing row only Got is updated, so the pop-up flag is kept. A new row also needs
     * PopUpShown, set to 0 because that column is not null. The boolean is stored as integer 1 or
     * 0, which achievementObtained reads back as nonzero or zero.
     */
    public void setAchievementObtained(String sName, boolean got) {
        String[] columns = {
                DBHelper.KTableAchievementsGot,
                DBHelper.KTableAchievementsPopUpShown
        };
        String selection = DBHelper.KTableAchievementsId + "=?";
        String[] selectionArgs = {String.valueOf(sName)};

        Cursor cursor = _db.query(
                DBHelper.KTableAchievements,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null);

        ContentValues shiningNewData = new ContentValues();
        if (cursor.moveToFirst()) {
            shiningNewData.put(DBHelper.KTableAchievementsGot, got);
            _db.update(DBHelper.KTableAchievements, shiningNewData, selection, selectionArgs);
        } else {
            shiningNewData.put(DBHelper.KTableAchievementsId, sName);
            shiningNewData.put(DBHelper.KTableAchievementsGot, got);
            shiningNewData.put(DBHelper.KTableAchievementsPopUpShown, 0);
            _db.insert(DBHelper.KTableAchievements, null, shiningNewData);
        }
        cursor.close();
    }

    /**
     * Mirror of setAchievementObtained: updates only PopUpShown on an existing row, or inserts the
     * row with Got set to 0.
     */
    public void setAchievementPopUpShown(String sName, boolean shown) {
        String[] columns = {
                DBHelper.KTableAchievementsGot,
                DBHelper.KTableAchievementsPopUpShown
        };
        String selection = DBHelper.KTableAchievementsId + "=?";
        String[] selectionArgs = {String.valueOf(sName)};

        Cursor cursor = _db.query(
                DBHelper.KTableAchievements,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null);

        ContentValues shiningNewData = new ContentValues();
        if (cursor.moveToFirst()) {
            shiningNewData.put(DBHelper.KTableAchievementsPopUpShown, shown);
            _db.update(DBHelper.KTableAchievements, shiningNewData, selection, selectionArgs);
        } else {
            shiningNewData.put(DBHelper.KTableAchievementsId, sName);
            shiningNewData.put(DBHelper.KTableAchievementsGot, 0);
            shiningNewData.put(DBHelper.KTableAchievementsPopUpShown, shown);
            _db.insert(DBHelper.KTableAchievements, null, shiningNewData);
        }
        cursor.close();
    }

    /**
     * Each Settings setter writes a single column through updateSettings, leaving the other stored
     * settings unchanged.
     */
    public void setAppId(String appId) {
        ContentValues shiningNewValue = new ContentValues();
        shiningNewValue.put(DBHelper.KTableSettingsAppId, appId);
        updateSettings(shiningNewValue);
    }

    public void setChallengeConfig(String sConfig) {
        ContentValues shiningNewValue = new ContentValues();
        shiningNewValue.put(DBHelper.KTableSettingsChallengeConfig, sConfig);
        updateSettings(shiningNewValue);
    }

    public void setChallengeID(String sID) {
        ContentValues shiningNewValue = new ContentValues();
        shiningNewValue.put(DBHelper.KTableSettingsChallengeID, sID);
        updateSettings(shiningNewValue);
    }

    /**
     * Read back by currentSessionLength, which gives 0 when unset.
     */
    public void setCurrentSessionLength(int length) {
        ContentValues shiningNewValue = new ContentValues();
        shiningNewValue.put(DBHelper.KTableSettingsCurrentSessionLength, length);
        updateSettings(shiningNewValue);
    }

    /**
     * The boolean is stored as integer 1 or 0.
     */
    public void setFacebookPermission(boolean permission) {
        ContentValues shiningNewValue = new ContentValues();
        shiningNewValue.put(DBHelper.KTableSettingsFacebookPermission, permission);
        updateSettings(shiningNewValue);
    }

    public void setFirstRun(boolean firstRun) {
        ContentValues shiningNewValue = new ContentValues();
        shiningNewValue.put(DBHelper.KTableSettingsFirstRun, firstRun);
        updateSettings(shiningNewValue);
    }

    public void setHaveSeenGlobalNews(boolean seen) {
        ContentValues shiningNewValue = new ContentValues();
        shiningNewValue.put(DBHelper.KTableSettingsHaveSeenGlobalNews, seen);
        updateSettings(shiningNewValue);
    }

    /**
     * Replaces the whole locked set: all rows are deleted, then one row is inserted per id. A null
     * or empty set leaves no good locked.
     */
    public void setLockedGoods(Set<String> lockedGoodsIds) {
        // Clear out the set of goods
        _db.delete(DBHelper.KTableLockedGoods, null, null);

        if (lockedGoodsIds != null) {
            for (String goodId : lockedGoodsIds) {
                ContentValues shiningNewValue = new ContentValues();
                shiningNewValue.put(DBHelper.KTableLockedGoodsGood, goodId);
                _db.insert(DBHelper.KTableLockedGoods, null, shiningNewValue);
            }
        }
    }

    public void setLoggedIn(boolean isLoggedIn) {
        ContentValues shiningNewValue = new ContentValues();
        shiningNewValue.put(DBHelper.KTableSettingsLoggedIn, isLoggedIn);
        updateSettings(shiningNewValue);
    }

    /**
     * A null key stores NULL, which pendingPushKey returns as null.
     */
    public void setPendingPushKey(String pendingKey) {
        ContentValues shiningNewValue = new ContentValues();
        shiningNewValue.put(DBHelper.KTablePushPendingKey, pendingKey);
        updatePush(shiningNewValue);
    }

    /**
     * Stored as 1 or 0 and read back by pushRegistered.
     */
    public void setPushRegistered(boolean registered) {
        ContentValues shiningNewValue = new ContentValues();
        shiningNewValue.put(DBHelper.KTablePushRegistered, registered);
        updatePush(shiningNewValue);
    }

    /**
     * Upsert by leaderboard: it updates the score when a row exists and inserts one otherwise. The
     * last value written wins, whether higher or lower.
     */
    public void setScoreForLeaderboard(String leaderboard, double score) {
        String[] columns = {
                DBHelper.KTableScoresScore
        };
        String selection = DBHelper.KTableScoresLeaderboard + "=?";
        String[] selectionArgs = {String.valueOf(leaderboard)};

        Cursor cursor = _db.query(
                DBHelper.KTableScores,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null);

        ContentValues shiningNewData = new ContentValues();
        if (cursor.moveToFirst()) {
            shiningNewData.put(DBHelper.KTableScoresScore, score);
            _db.update(DBHelper.KTableScores, shiningNewData, selection, selectionArgs);
        } else {
            shiningNewData.put(DBHelper.KTableScoresLeaderboard, leaderboard);
            shiningNewData.put(DBHelper.KTableScoresScore, score);
            _db.insert(DBHelper.KTableScores, null, shiningNewData);
        }
        cursor.close();
    }

    /**
     * Stored as epoch milliseconds; a null date throws a NullPointerException at getTime.
     */
    public void setSessionTimeStamp(Date date) {
        ContentValues shiningNewValue = new ContentValues();
        shiningNewValue.put(DBHelper.KTableSettingsSessionTimeStamp, date.getTime());
        updateSettings(shiningNewValue);
    }

    /**
     * Stored as epoch milliseconds and read back by signInTime, which isFirstSignInToday uses.
     */
    public void setSignInTime(Date signInTime) {
        ContentValues shiningNewValue = new ContentValues();
        shiningNewValue.put(DBHelper.KTableSettingsSignInTime, signInTime.getTime());
        updateSettings(shiningNewValue);
    }

    /**
     * Note the argument order: text first, then token. The existing row is removed first because
     * the token is the primary key, and the text column is not null.
     */
    public void setTextForToken(String text, String token) {
        removeTextForToken(token);
        ContentValues shiningNewData = new ContentValues();
        shiningNewData.put(DBHelper.KTableReplacementToken, token);
        shiningNewData.put(DBHelper.KTableReplacementText, text);
        _db.insert(DBHelper.KTableReplacement, null, shiningNewData);
    }

    /**
     * Login related methods
     */
    public void setTosAccepted(boolean tosAccepted) {
        ContentValues shiningNewValue = new ContentValues();
        shiningNewValue.put(DBHelper.KTableLoginTosAccepted, tosAccepted);
        updateLogin(shiningNewValue);
    }

    /**
     * Stored as 1 or 0 in the Login row, read by uiActivated.
     */
    public void setUiActivated(boolean uiActivated) {
        ContentValues shiningNewValue = new ContentValues();
        shiningNewValue.put(DBHelper.KTableLoginUiActivated, uiActivated);
        updateLogin(shiningNewValue);
    }

    /**
     * A null timer stores NULL, which uiActivatedTimer returns as null.
     */
    public void setUiActivatedTimer(Long uiTimer) {
        ContentValues shiningNewValue = new ContentValues();
        shiningNewValue.put(DBHelper.KTableLoginUiTimer, uiTimer);
        updateLogin(shiningNewValue);
    }

    /**
     * Returns null when no sign-in time has been stored.
     */
    public Date signInTime() {

        Date signInTime = null;

        String[] columns = {
                DBHelper.KTableSettingsSignInTime
        };

        Cursor cursor = _db.query(
                DBHelper.KTableSettings,
                columns,
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            signInTime = new Date();
            signInTime.setTime(cursor.getLong(0));
        }
        cursor.close();
        return signInTime;
    }

    /**
     * Returns null when no replacement text exists for the token.
     */
    public String textForToken(String token) {
        String[] columns = {
                DBHelper.KTableReplacementToken,
                DBHelper.KTableReplacementText
        };
        String selection = DBHelper.KTableReplacementToken + "=?";
        String[] selectionArgs = {String.valueOf(token)};

        Cursor cursor = _db.query(
                DBHelper.KTableReplacement,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null);

        String text = null;
        if (cursor.moveToFirst()) {
            text = cursor.getString(1);
        }

        cursor.close();
        return text;
    }

    /**
     * Returns false when the Login table is empty or the column is NULL.
     */
    public boolean tosAccepted() {
        boolean tosAccpeted = false;
        String[] columns = {
                DBHelper.KTableLoginTosAccepted
        };

        Cursor cursor = _db.query(
                DBHelper.KTableLogin,
                columns,
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            tosAccpeted = cursor.getInt(0) != 0;
        }
        cursor.close();

        return tosAccpeted;
    }

    /**
     * Returns false when unset; nonzero integers read as true.
     */
    public boolean uiActivated() {
        boolean uiActivated = false;
        String[] columns = {
                DBHelper.KTableLoginUiActivated
        };

        Cursor cursor = _db.query(
                DBHelper.KTableLogin,
                columns,
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            uiActivated = cursor.getInt(0) != 0;
        }
        cursor.close();

        return uiActivated;
    }

    /**
     * Boxed so that an unset timer comes back as null rather than 0.
     */
    public Long uiActivatedTimer() {
        Long uiTimer = null;
        String[] columns = {
                DBHelper.KTableLoginUiTimer
        };

        Cursor cursor = _db.query(
                DBHelper.KTableLogin,
                columns,
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            uiTimer = cursor.getLong(0);
        }
        cursor.close();
        return uiTimer;
    }

    /**
     * Writes only after open() has loaded the dictionary. The whole file is overwritten with the
     * dictionary's JSON text, so keys loaded at open() are carried forward. A JSONException from
     * put is printed and nothing is written.
     */
    public void writeAnalyticsToFile() {

        if (_analyticsDictionary != null) {
            try {
                if (DLog.isInfoLoggingEnabled()) {
                    DLog.info("Crystal", "DataStore - writing session data to the analytics file");
                }

                // The impressions logged so far go into the file with the rest.
                _analyticsDictionary.put("impressions", PrivateSession.sharedInstance().getImpressionData());
                String docsDir = _context.getFilesDir().getPath();
                String analyticsPath = docsDir + "/" + ANALYTICS_FILE;
                FileUtils.overWriteFile(analyticsPath, _analyticsDictionary.toString());

            } catch (IOException ioEx) {
                if (DLog.isErrorLoggingEnabled()) {
                    DLog.error("Crystal", "DataStore - Unable to save analytics dictionary");
                }
                ioEx.printStackTrace();
            } catch (JSONException jsonEx) {
                jsonEx.printStackTrace();
            }
        }
    }

    /**
     * Creates the database file and its schema and holds every table and column name used by the
     * outer class.
     */
    private class DBHelper extends SQLiteOpenHelper {

        private static final String KDatabaseName = "Crystal.db";
        /**
         * Changing this number makes SQLiteOpenHelper call onUpgrade on existing installs instead
         * of onCreate.
         */
        private static final int KDatabaseVersion = 1;

        /**
         * Cache keys each entry by its URL as primary key, which lets addServerDataToCache replace
         * an entry by deleting and inserting.
         */
        private final static String KTableCache = "Cache";
        private final static String KTableCacheUrl = "Url";
        private final static String KTableCacheJson = "Json";
        private final static String KTableCacheImage = "Image";

        private final static String KTableReplacement = "Replacement";
        private final static String KTableReplacementToken = "Token";
        private final static String KTableReplacementText = "RepText";

        private final static String KTableUsage = "Usage";
        /**
         * Autoincrement Id gives the logging order; ReadyUsage reuses the same column names.
         */
        private final static String KTableUsageId = "Id";
        private final static String KTableUsageData = "Data";

        private final static String KTableAchievements = "Achievements";
        /**
         * Same column name as the Usage Id but a different table: here it is the text achievement
         * name.
         */
        private final static String KTableAchievementsId = "Id";
        private final static String KTableAchievementsGot = "Got";
        private final static String KTableAchievementsPopUpShown = "PopUpShown";

        private final static String KTableScores = "Scores";
        private final static String KTableScoresLeaderboard = "Leaderboard";
        private final static String KTableScoresScore = "Score";

        /**
         * Posts has no key, so uniqueness per URL rests on addServerDataToPostQueue.
         */
        private final static String KTablePosts = "Posts";
        private final static String KTablePostsUrl = "Url";
        private final static String KTablePostsJson = "Json";

        /**
         * Reuses the Usage column names so that the INSERT ... SELECT in moveUsageDataToReadyToGo
         * lines up by position.
         */
        private final static String KTableReadyUsage = "ReadyUsage";

        // Settings
        private final static String KTableSettings = "Settings";
        /**
         * Each Settings column is nullable, so a single-column upsert can create the row with only
         * that field set.
         */
        private final static String KTableSettingsHaveSeenGlobalNews = "HaveSeenGlobalNews";
        private static final String KTableSettingsLoggedIn = "LoggedIn";
        private static final String KTableSettingsCurrentSessionLength = "SessionLength";
        private static final String KTableSettingsSessionTimeStamp = "SessionTimeStamp";
        private static final String KTableSettingsChallengeID = "ChallengeID";
        private static final String KTableSettingsChallengeConfig = "ChallengeConfig";
        private static final String KTableSettingsFirstRun = "FirstRun";
        private static final String KTableSettingsSignInTime = "SignInTime";
        private static final String KTableSettingsFacebookPermission = "FacebookPermission";
        private static final String KTableSettingsAppId = "AppId";

        // Push
        private final static String KTablePush = "Push";
        /**
         * Push registration flag stored as integer 1 or 0.
         */
        private final static String KTablePushRegistered = "Registered";
        private static final String KTablePushPendingKey = "Pending";

        // Locked goods
        private static final String KTableLockedGoods = "LockedGoods";
        /**
         * Only column of LockedGoods; a row's presence marks the good as locked.
         */
        private static final String KTableLockedGoodsGood = "Good";

        // Login
        private static final String KTableLogin = "Login";
        /**
         * Login flags stored as integers; the timer is a long or NULL.
         */
        private static final String KTableLoginTosAccepted = "TosAccepted";
        private static final String KTableLoginUiActivated = "UiActivated";
        private static final String KTableLoginUiTimer = "UiTimer";

        DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Creates all eleven tables. Booleans are stored as integers, times as integer
         * milliseconds, and scores as real numbers.
         */
        private void makeVersion1Db(SQLiteDatabase db) {
            if (DLog.isInfoLoggingEnabled()) {
                DLog.info("Crystal", "DataStore Running script to make version 1 database");
            }
            db.execSQL("create table " +
                    KTableCache +
                    "(" +
                    KTableCacheUrl + " text not null primary key, " +
                    KTableCacheJson + " text not null, " +
                    KTableCacheImage + " blob null" +
                    ");");

            db.execSQL("create table " +
                    KTableReplacement +
                    "(" +
                    KTableReplacementToken + " text not null primary key, " +
                    KTableReplacementText + " text not null" +
                    ");");

            db.execSQL("create table " +
                    KTableUsage +
                    "(" +
                    KTableUsageId + " integer primary key autoincrement, " +
                    KTableUsageData + " text not null" +
                    ");");

            // Plain integer with no key, so the copied Usage Ids keep their values and order.
            db.execSQL("create table " +
                    KTableReadyUsage +
                    "(" +
                    KTableUsageId + " integer, " +
                    KTableUsageData + " text not null" +
                    ");");

            db.execSQL("create table " +
                    KTableAchievements +
                    "(" +
                    KTableAchievementsId + " text not null primary key, " +
                    KTableAchievementsGot + " integer not null, " +
                    KTableAchievementsPopUpShown + " integer not null" +
                    ");");

            db.execSQL("create table " +
                    KTableScores +
                    "(" +
                    KTableScoresLeaderboard + " text not null primary key, " +
                    KTableScoresScore + " real not null" +
                    ");");

            // No primary key here, unlike Cache.
            db.execSQL("create table " +
                    KTablePosts +
                    "(" +
                    KTablePostsUrl + " text not null, " +
                    KTablePostsJson + " text not null" +
                    ");");

            // Every column is nullable so that a row may start with any single column set.
            db.execSQL("create table " +
                    KTableSettings +
                    "(" +
                    KTableSettingsHaveSeenGlobalNews + " integer null, " +
                    KTableSettingsCurrentSessionLength + " integer null, " +
                    KTableSettingsSessionTimeStamp + " integer null, " +
                    KTableSettingsChallengeID + " text null, " +
                    KTableSettingsChallengeConfig + " text null, " +
                    KTableSettingsFirstRun + " integer null, " +
                    KTableSettingsLoggedIn + " integer null, " +
                    KTableSettingsSignInTime + " integer null, " +
                    KTableSettingsFacebookPermission + " integer null, " +
                    KTableSettingsAppId + " text null" +
                    ");");

            // Both columns are nullable for the same single-column upserts as Settings.
            db.execSQL("create table " +
                    KTablePush +
                    "(" +
                    KTablePushRegistered + " integer null, " +
                    KTablePushPendingKey + " text null" +
                    ");");

            db.execSQL("create table " +
                    KTableLockedGoods +
                    "(" +
                    KTableLockedGoodsGood + " text not null" +
                    ");");

            // Nullable columns let updateLogin insert the first row with just one field.
            db.execSQL("create table " +
                    KTableLogin +
                    "(" +
                    KTableLoginTosAccepted + " integer null, " +
                    KTableLoginUiActivated + " integer null, " +
                    KTableLoginUiTimer + " integer null" +
                    ");");
        }

        /**
         * SQLiteOpenHelper calls this once, when the database file does not yet exist, during the
         * first getWritableDatabase.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            if (DLog.isInfoLoggingEnabled()) {
                DLog.info("Crystal", "DataStore - Need to create the database");
            }
            makeVersion1Db(db);
        }

        /**
         * Called when the stored version is lower than KDatabaseVersion. This body only logs, so
         * the existing tables stay as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (DLog.isInfoLoggingEnabled()) {
                DLog.info("Crystal", "DataStore - Need to upgrade the database from version " + oldVersion + " to version " + newVersion);
            }
        }
    }
}
