package com.velteno.crystal;

import com.velteno.crystal.utils.ServerUtils;
import com.velteno.crystal.serverdata.AchievementData;
import com.velteno.crystal.serverdata.FetchPriority;
import com.velteno.crystal.serverdata.NullPost;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.StringUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Keeps achievement states and leaderboard scores in the local data store and schedules signed posts of
 * changed values to the Crystal servers.
 * <p/>
 * Values posted to achievements indicate their completion status:
 * <ul>
 * <li>0 - Incomplete</li>
 * <li>1 - Complete</li>
 * </ul>
 *
 */

public class AchievementBuffer {
    /**
     * Second key constant appended to every signature payload in this class.
     */
    private static final String KSecretKey2 = "YOUR_SECRET_KEY_2";

    private Calendar _lastPostDate;
    /**
     * Tracks which leaderboards were already cleared under cleanSlate. It is reset when the Los
     * Angeles calendar day changes.
     */
    private Map<String, Boolean> _havePostedThisSession = new LinkedHashMap<String, Boolean>();

    /**
     * Removes any queued post whose URL contains "achievementID=<id>", so only the newest value is
     * sent.
     */
    private void clearPostQueueForAchievement(String achievementID) {
        String partialUrl = "achievementID=" + achievementID;
        PrivateSession.sharedInstance().fetchManager().clearPostWithPartialUrl(partialUrl);
    }

    private void clearPostQueueForLeaderboard(String leaderboardID) {
        String partialUrl = "leaderboardID=" + leaderboardID;
        PrivateSession.sharedInstance().fetchManager().clearPostWithPartialUrl(partialUrl);
    }

    private void doPostAchievement(String achievementID, boolean complete) {
        clearPostQueueForAchievement(achievementID);
        PrivateSession session = PrivateSession.sharedInstance();

        String obtained = complete ? "1" : "0";
        // The signature covers the value, app ID, session secret and both key constants.
        // Everything is lowercased before hashing, so the server must hash the same lowercased
        // string.
        String payloadToHex = obtained + session.appId() + session.secretKey() + Common.KSecretKey1 + KSecretKey2;
        String hashed = StringUtils.hexHashForString(payloadToHex.toLowerCase());
        String url = ServerUtils.CRYSTAL_SERVER + "/crystal/achievement_obtained?achievementID=" + achievementID + "&value=" + obtained + "&sig=" + hashed;

        NullPost job = new NullPost(url);
        job.setFetchPriority(FetchPriority.AchievementData, 0);
        session.fetchManager().scheduleDataForPost(job);
    }

    private void doPostScore(String leaderboardID, double score) {
        clearPostQueueForLeaderboard(leaderboardID);
        PrivateSession session = PrivateSession.sharedInstance();

        // Four fixed decimals with English symbols keep the signed string stable across locales,
        // for example 12.5 becomes "12.5000". The URL must carry exactly this string so it matches
        // the signature.
        DecimalFormat format = new DecimalFormat("#0.0000");
        format.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
        String scoreString = format.format(score);
        String payloadToHex = scoreString + session.appId() + session.secretKey() + Common.KSecretKey1 + KSecretKey2;
        String hashed = StringUtils.hexHashForString(payloadToHex.toLowerCase());
        String url = ServerUtils.CRYSTAL_SERVER + "/crystal/leaderboard_score_obtained?leaderboardID=" + leaderboardID + "&value=" + scoreString + "&sig=" + hashed;

        NullPost job = new NullPost(url);
        job.setFetchPriority(FetchPriority.LeaderboardData, 0);
        session.fetchManager().scheduleDataForPost(job);
    }

    /**
     * Records the current time. Returns true only when a previous post exists and the day of month
     * differs, using Los Angeles time. The first call always returns false.
     */
    private boolean logTimeAndPassedMidnight() {

        TimeZone tz = TimeZone.getTimeZone("America/Los_Angeles");
        GregorianCalendar cal = new GregorianCalendar(tz);

        boolean result = false;
        if (_lastPostDate != null) {
            int lastDay = _lastPostDate.get(Calendar.DATE);
            int thisDay = cal.get(Calendar.DATE);

            if (lastDay != thisDay) {
                result = true;
            }
        }

        // Updated on every call, so the next day change is measured from this call.
        _lastPostDate = cal;
        return result;
    }

    /**
     * A null sign-in time counts as recent.
     */
    private boolean loggedInRecently(Date lastSignInDate) {
        if (lastSignInDate != null) {
            Date now = new Date();
            long diff = now.getTime() - lastSignInDate.getTime();
            long diffMinutes = TimeUnit.MILLISECONDS.toSeconds(diff) / 60;
            long diffHours = diffMinutes / 60;
            return (int) diffHours < 24;
        } else {
            return true;
        }
    }

    /**
     * Clears all buffered achievement and score data.
     * WARNING: This cannot be undone.
     */
    public void clearBuffer() {

        DataStore store = PrivateSession.sharedInstance().dataStore();
        store.clearAchievements();
        store.clearScores();

    }

    /**
     * Posts the completion state for the achievement specified by the achievementID.
     *
     * @param category           The category of notification
     * @param achievementID      The achievement ID to post.
     * @param complete           YES if the achievement was completed, NO if not.
     * @param bannerText         If the achievement was completed, the banner text is used for the popup
     * @param forcePostToServers Shows the popup even if it has been shown before
     * @return True if this call marked the achievement's popup as shown. Otherwise false.
     */
    public boolean postAchievement(String category, String achievementID, boolean complete, String bannerText, boolean forcePostToServers) {
        // Stored state changes only when the value differs and the user signed in recently.
        // Otherwise the server is not contacted and the stored value is left as it was.
        boolean requiresNetworkUpdate = false;

        DataStore store = PrivateSession.sharedInstance().dataStore();
        boolean hasChanged = store.achievementObtained(achievementID) != complete;
        boolean hasSignedInRecently = loggedInRecently(store.signInTime());

        if (hasChanged && hasSignedInRecently) {
            if (hasSignedInRecently) {
                doPostAchievement(achievementID, complete);
            }
            store.setAchievementObtained(achievementID, complete);
        }

        boolean shownBefore = store.achievementPopUpShown(achievementID);

        // A popup needs banner text longer than one character.
        if (complete == true && bannerText != null && bannerText.length() > 1) {
            if (forcePostToServers || !shownBefore) {
                PrivateSession.sharedInstance().presentPopupNotification(category, bannerText);
                store.setAchievementPopUpShown(achievementID, true);
                requiresNetworkUpdate = true;
                if (DLog.isInfoLoggingEnabled()) {
                    DLog.info(Common.KLogTag, "AchievementBuffer - Displayed popup for achievement " + achievementID + " and saved");
                }
            } else {
                if (DLog.isInfoLoggingEnabled()) {
                    DLog.info(Common.KLogTag, "AchievementBuffer - Already displayed popup for achievement " + achievementID);

                }
            }
        } else if (complete && !shownBefore) {
            store.setAchievementPopUpShown(achievementID, true);
            requiresNetworkUpdate = true;
        }

        if (hasChanged) {
            // Drops cached achievement data so the next read fetches fresh state.
            PrivateSession.sharedInstance().fetchManager().deleteItemsOfTypeFromTemporaryCache(AchievementData.class);
        }

        return requiresNetworkUpdate;
    }

    /**
     * Posts the completion state for the achievement specified by the achievementID.
     *
     * @param achievementID      The achievement ID to post.
     * @param complete           YES if the achievement was completed, NO if not.
     * @param bannerText         If the achievement was completed, the banner text is used for the popup
     * @param forcePostToServers Shows the popup even if it has been shown before
     * @return True if this call marked the achievement's popup as shown. Otherwise false.
     */
    @Deprecated
    public boolean postAchievement(String achievementID, boolean complete, String bannerText, boolean forcePostToServers) {
        return postAchievement("Achievement", achievementID, complete, bannerText, forcePostToServers);
    }

    /**
     * Posts the result of a leaderboard attempt for the leaderboard specified by the leaderboardID.
     *
     * @param leaderboardID The leaderboard ID to post
     * @param value         The result that the user achieved
     * @param isLowerBetter YES, if the lowest number is better (i.e. Time) or NO if a higher number is better
     * @param cleanSlate    YES, if the stored score should be cleared the first time this is called for the leaderboardID.
     *                      If NO, then worse results are ignored completely.
     */
    public void postLeaderboardResult(String leaderboardID, double value, boolean isLowerBetter, boolean cleanSlate) {
        boolean canAddEntry = false;

        DataStore store = PrivateSession.sharedInstance().dataStore();

        if (logTimeAndPassedMidnight()) {
            _havePostedThisSession.clear();
        }

        // Only the first cleanSlate call per leaderboard per day deletes the stored score, so that
        // first result is always accepted.
        if (cleanSlate && _havePostedThisSession.get(leaderboardID) == null) {
            store.deleteScore(leaderboardID);
            _havePostedThisSession.put(leaderboardID, true);
        }

        Double existing = store.scoreForLeaderboard(leaderboardID);
        if (existing != null) {
            if (isLowerBetter) {
                // Equal values are never posted.
                if (value < existing) {
                    canAddEntry = true;
                    if (DLog.isInfoLoggingEnabled()) {
                        DLog.info(Common.KLogTag, "AchievementBuffer - Lower first and lower result, posting " + leaderboardID);
                    }
                }
            } else {
                if (value > existing) {
                    canAddEntry = true;
                    if (DLog.isInfoLoggingEnabled()) {
                        DLog.info(Common.KLogTag, "AchievementBuffer - Higher first and higher result, posting " + leaderboardID);
                    }
                }
            }
        } else {
            canAddEntry = true;
            if (DLog.isInfoLoggingEnabled()) {
                DLog.info(Common.KLogTag, "AchievementBuffer - No previous record so posting " + leaderboardID);
            }
        }

        boolean hasSignedInRecently = loggedInRecently(store.signInTime());

        if (canAddEntry) {
            if (hasSignedInRecently) {
                doPostScore(leaderboardID, value);
            }
            // The best score is stored even when it is not posted because sign-in is not recent.
            store.setScoreForLeaderboard(leaderboardID, value);
        }

    }
}
