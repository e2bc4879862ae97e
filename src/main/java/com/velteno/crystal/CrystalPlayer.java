/*
 * Holds the signed-in player's profile, fetched from or posted to one signed user_info URL through
 * the session's fetch manager. Each update is reported to a static delegate and to the session's
 * virtual goods. downloadPlayerDataFromUrl and updatePlayerData both set the state to Updating,
 * register this object as the sole observer for the URL, clear the cached copy and queue the
 * request. onNotification then stores the result, sets the update state and handles the
 * terms-of-service flag. The getters read the last stored PlayerData and return null, zero or
 * false until one has arrived.
 */
package com.velteno.crystal;

import android.util.Log;

import com.velteno.crystal.utils.ServerUtils;
import com.velteno.crystal.http.FetchManager;
import com.velteno.crystal.http.FetchManagerResourceStatus;
import com.velteno.crystal.serverdata.AbstractServerData;
import com.velteno.crystal.serverdata.FetchPriority;
import com.velteno.crystal.serverdata.PlayerData;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class CrystalPlayer implements NotificationReceiver {
    private static final String TAG = "CrystalPlayer";
    private static final String KSecretKey2 = "YOUR_SECRET_KEY_2";

    /**
     * Static, so it is shared by all instances; both setters write it.
     */
    private static CrystalPlayerDelegate _delegate;
    /**
     * Last PlayerData whose dataAvailable was true. It is kept through failed updates and cleared
     * only by signOut.
     */
    private PlayerData _playerData = null;
    /**
     * Starts as Undefined and becomes Updating when a request is queued. It leaves Updating only
     * in onNotification, moving to Updated, Unavailable or OutOfDate.
     */
    private PlayerUpdateState _updateState = PlayerUpdateState.Undefined;
    
    private PlayerData dataFromFetchManager()
    {
        String url = this.urlForPlayerData();
        if (url == null) {
            return null;
        }

        PrivateSession privateSession = PrivateSession.sharedInstance();
        FetchManager fetchManager = privateSession.fetchManager();
        return (PlayerData)fetchManager.serverDataForUrl(url);
    }

    /**
     * Returns without queueing while a request is already in flight, so overlapping calls collapse
     * into one.
     */
    private void downloadPlayerDataFromUrl(String url) {
        if (_updateState == PlayerUpdateState.Updating) {
            return;
        }

        _updateState = PlayerUpdateState.Updating;
        String notificationKey = url.toString();
        NotificationCentre notificationCentre = NotificationCentre.sharedInstance();
        // Remove all existing registrations of this observer first
        notificationCentre.removeObserver(this);
        notificationCentre.addObserver(notificationKey, this);
        PlayerData playerData = new PlayerData(url);

        // fetch but ensure the url is not cached
        PrivateSession privateSession = PrivateSession.sharedInstance();
        FetchManager fetchManager = privateSession.fetchManager();
        fetchManager.clearUrlFromCache(notificationKey);
        fetchManager.queueServerData(playerData, FetchPriority.PlayerData, 0);
    }

    /**
     * Logs the player that CrystalSession.crystalPlayer() returns, which need not be this
     * instance. On failure only the header and the success flag are logged.
     */
    private void logPlayerData(boolean success) {
        DLog.info(TAG, "<<< Player Data Updated >>>");
        DLog.info(TAG, "  Success: " + success);
        if (success) {
            CrystalPlayer player = CrystalSession.crystalPlayer();
            if (player == null) {
                Log.i(TAG, "  No player data");
                return;
            }

            DLog.info(TAG, "  Is signed in: " + player.isSignedIn());
            DLog.info(TAG, "  Is crystal user: " + player.isCrystalUser());
            DLog.info(TAG, "  Is Facebook user: " + player.isFacebookUser());
            DLog.info(TAG, "  Is Twitter user: " + player.isTwitterUser());
            DLog.info(TAG, "  Number of friends: " + player.numberOfCrystalFriends());
            DLog.info(TAG, "  Friends with game: " + player.numberOfCrystalFriendsWithGame());
            DLog.info(TAG, "  Alias: " + player.alias());
            DLog.info(TAG, "  Badge number: " + player.badgeNumber());
            DLog.info(TAG, "  << Gifts >>");
            List<String> gifts = player.gifts();
            if (gifts != null) {
                for (String gift : gifts) {
                    Log.i(TAG, "    " + gift);
                }
            } else {
                Log.i(TAG, "    No gifts");
            }
            DLog.info(TAG, "  << Gifts Left >>");
            Map<String, Double> giftsLeft = player.giftsLeft();
            if (giftsLeft != null) {
                for (String gift : giftsLeft.keySet()) {
                    DLog.info(TAG, "    " + gift + " : " + giftsLeft.get(gift));
                }
            } else {
                DLog.info(TAG, "    No gifts left");
            }
        }
    }

    public static void setUnityDelegate(CrystalPlayerDelegate delegate) {
        _delegate = delegate;
    }
    
    /**
     * Posts playerData to the given URL under the same Updating guard as
     * downloadPlayerDataFromUrl. The response arrives through onNotification, just like a fetch.
     */
    private void updatePlayerData(PlayerData playerData, String url) {
        if (_updateState == PlayerUpdateState.Updating) {
            return;
        }

        _updateState = PlayerUpdateState.Updating;
        playerData.setUrl(url);
        String notificationKey = url.toString();
        NotificationCentre notificationCentre = NotificationCentre.sharedInstance();
        // Remove all existing registrations of this observer first
        notificationCentre.removeObserver(this);
        notificationCentre.addObserver(notificationKey, this);

        // post but ensure the url is not cached
        PrivateSession privateSession = PrivateSession.sharedInstance();
        FetchManager fetchManager = privateSession.fetchManager();
        fetchManager.clearUrlFromCache(notificationKey);
        fetchManager.queueServerDataForPost(playerData);
    }

    /**
     * The signature is the hex hash of the lowercased app ID, secret key and a fixed salt. Every
     * call in a session therefore yields the same URL, and so the same cache key and notification
     * name.
     */
    private String urlForPlayerData() {
        PrivateSession privateSession = PrivateSession.sharedInstance();
        String appId = privateSession.appId();
        String secKey = privateSession.secretKey();

        String sigStr = (appId + secKey + "YOUR_SIGNATURE_SALT").toLowerCase();
        String sig = StringUtils.hexHashForString(sigStr);
        return ServerUtils.CRYSTAL_SERVER + "/svc/" + "user_info?sig=" + sig;
    }

    /**
     * This and the other profile getters below return null, zero or false until onNotification has
     * stored a PlayerData.
     */
    public String alias() {
        String result = null;
        if (_playerData != null) {
            result = _playerData.crystalAlias();
        }

        return result;
    }

    public int badgeNumber() {
        int result = 0;
        if (_playerData != null) {
            result = _playerData.badge();
        }

        return result;
    }

    public String crystalPlayerId() {
        String result = null;
        if (_playerData != null) {
            result = _playerData.crystalPlayerId();
        }

        return result;
    }

    public List<String> gifts() {
        List<String> result = null;
        if (_playerData != null) {
            result = _playerData.gifts();
        }

        return result;
    }

    public Map<String, Double> giftsLeft() {
        Map<String, Double> result = null;
        if (_playerData != null) {
            result = _playerData.giftsLeft();
        }

        return result;
    }

    public boolean isCrystalUser() {
        boolean result = false;
        if (_playerData != null) {
            result = _playerData.isCrystalUser();
        }

        return result;
    }

    public boolean isFacebookUser() {
        boolean result = false;
        if (_playerData != null) {
            result = _playerData.facebookUser();
        }

        return result;
    }

    /**
     * Unlike the other flags, this reads the session's sign-in state, not the stored player data.
     */
    public boolean isSignedIn() {
        return PrivateSession.sharedInstance().isUserSignedIn();
    }

    public boolean isTwitterUser() {
        boolean result = false;
        if (_playerData != null) {
            result = _playerData.twitterUser();
        }

        return result;
    }

    public int numberOfCrystalFriends() {
        int result = 0;
        if (_playerData != null) {
            result = _playerData.crystalFriends();
        }

        return result;
    }

    public int numberOfCrystalFriendsWithGame() {
        int result = 0;
        if (_playerData != null) {
            result = _playerData.gameFriends();
        }

        return result;
    }

    /**
     * data must be a map holding a status and a url. The url taken from the map, not the
     * notification name, is used to look up the parsed result.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onNotification(String notificationName, Object data) {
        if (DLog.isDebugLoggingEnabled()) {
            DLog.debug(TAG, "+CrystalPlayer::onNotification with url " + notificationName);
        }
        PlayerData playerData = null;
        Map<String, Object> resourceParms = (Map<String, Object>)data;
        FetchManagerResourceStatus status = (FetchManagerResourceStatus)resourceParms.get("status");
        String url = (String)resourceParms.get("url");
        if (status == FetchManagerResourceStatus.ResourceAvailable) {
            PrivateSession privateSession = PrivateSession.sharedInstance();
            FetchManager fetchManager = privateSession.fetchManager();
            AbstractServerData parsedData = fetchManager.serverDataForUrl(url);

            // A result that is not PlayerData is treated the same as missing data.
            if (parsedData instanceof PlayerData) {
                playerData = (PlayerData)parsedData;
            }
            
            boolean playerDataAvailable = (playerData != null) && playerData.dataAvailable();
            if (playerDataAvailable) {
                _playerData = playerData;
                _updateState = PlayerUpdateState.Updated;

                // The terms flag is matched by substring. Any value containing "true" counts as
                // accepted, any other non-null value as declined, and null leaves the login
                // handler untouched.
                String tosCode = playerData.termsAccepted();
                if (tosCode != null) {
                    if (tosCode.contains("true")) {
                        privateSession.loginHandler().tosWereAccepted();
                    } else {
                        privateSession.loginHandler().tosWereDeclined();
                    }
                }
            } else { 
                // A ResourceAvailable status without usable data leaves the previously stored
                // _playerData in place.
                _updateState = PlayerUpdateState.Unavailable;
            }

            if (DLog.isInfoLoggingEnabled()) {
                this.logPlayerData(playerDataAvailable);
            }

            if (_delegate != null) {
                _delegate.crystalPlayerInfoUpdated(playerDataAvailable, this);
            }

            privateSession.crystalVirtualGoods().crystalPlayerUpdateFinished(playerDataAvailable);
        } else {
            // On failure, if earlier data is still held the state becomes OutOfDate rather than
            // Unavailable.
            if (_playerData != null) {
                _updateState = PlayerUpdateState.OutOfDate;
            } else {
                _updateState = PlayerUpdateState.Unavailable;
            }

            if (_delegate != null) {
                _delegate.crystalPlayerInfoUpdated(false, this);
            }

            PrivateSession privateSession = PrivateSession.sharedInstance();
            privateSession.crystalVirtualGoods().crystalPlayerUpdateFinished(false);
        }

        if (DLog.isDebugLoggingEnabled()) {
            DLog.debug(TAG, "-CrystalPlayer::onNotification with url " + notificationName);
        }
    }

    public PlayerData playerData() {
        return _playerData;
    }

    /**
     * True only after a successful update; Updating, OutOfDate and every other state return false.
     */
    public boolean playerInfoIsUpToDate() {
        return (_updateState == PlayerUpdateState.Updated);
    }

    public void postPlayerData(PlayerData playerData) {
        String url = this.urlForPlayerData();
        this.updatePlayerData(playerData, url);
    }

    public void setDelegate(CrystalPlayerDelegate delegate) {
        _delegate = delegate;
    }

    /**
     * Fetches only if an update has been started before (state not Undefined) and no data is held.
     * Before the first startUpdating or updatePlayerInfo call, this does nothing.
     */
    public void signIn() {
        if (DLog.isDebugLoggingEnabled()) {
            DLog.debug(TAG, "+CrystalPlayer::signIn");
        }
        if ((_updateState != PlayerUpdateState.Undefined) &&
            (_playerData == null) ) {
            String url = this.urlForPlayerData();
            this.downloadPlayerDataFromUrl(url);
        }

        if (DLog.isDebugLoggingEnabled()) {
            DLog.debug(TAG, "-CrystalPlayer::signIn");
        }
    }

    /**
     * Clears the data but leaves the update state unchanged. If an update was ever started, the
     * delegate and virtual goods are told the update succeeded.
     */
    public void signOut() {
        if (DLog.isDebugLoggingEnabled()) {
            DLog.debug(TAG, "+CrystalPlayer::signOut");
        }

        _playerData = null;

        if (_updateState != PlayerUpdateState.Undefined) {
            if (_delegate != null) {
                _delegate.crystalPlayerInfoUpdated(true, this);
            }

            PrivateSession privateSession = PrivateSession.sharedInstance();
            privateSession.crystalVirtualGoods().crystalPlayerUpdateFinished(true);
        }

        if (DLog.isDebugLoggingEnabled()) {
            DLog.debug(TAG, "-CrystalPlayer::signOut");
        }
    }

    /**
     * Fetches only when no data is held, whatever the state; the Updating guard still blocks a
     * second request.
     */
    public void startUpdating() {
        if (DLog.isInfoLoggingEnabled()) {
            DLog.info("Crystal", "CrystalPlayer - startUpdating");
        }

        if (_playerData == null) {
            String url = this.urlForPlayerData();
            this.downloadPlayerDataFromUrl(url);
        }
    }

    /**
     * Always requests a fresh copy, subject only to the Updating guard.
     */
    public void updatePlayerInfo() {
        String url = this.urlForPlayerData();
        this.downloadPlayerDataFromUrl(url);
    }

    public PlayerUpdateState updateState() {
        return _updateState;
    }
}
