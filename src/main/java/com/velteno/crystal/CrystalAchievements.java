package com.velteno.crystal;

import com.velteno.crystal.utils.ServerUtils;
import com.velteno.crystal.http.FetchManagerResourceStatus;
import com.velteno.crystal.serverdata.AchievementData;
import com.velteno.crystal.serverdata.FetchPriority;
import com.velteno.crystal.utils.NotificationUtils;
import com.velteno.crystal.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * <p>This class provides the ability to track if an Achievement has been unlocked.</p>
 */
public class CrystalAchievements implements NotificationReceiver {
    private static final String KSecretKey2 = "YOUR_SECRET_KEY_2";
    private static CrystalAchievementsDelegate _delegate;

    /**
     * Returns cached data, or null after queueing a fetch. When the fetch completes,
     * onNotification is called through the URL-named observer.
     */
    private JSONArray dataForAchievements() {

        JSONArray result = null;
        try {

            String url = urlForAchievements();
            AchievementData achievementData = (AchievementData) PrivateSession.sharedInstance().fetchManager().serverDataForUrl(url);

            if (achievementData != null) {
                result = achievementData.achievements();
            } else {
                AchievementData data = new AchievementData(url);
                // Removing the observer before adding it keeps one registration per URL across
                // repeated calls.
                NotificationCentre.sharedInstance().removeObserver(url, this);
                NotificationCentre.sharedInstance().addObserver(url, this);
                PrivateSession.sharedInstance().fetchManager().queueServerData(data, FetchPriority.AchievementData, 0);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * For use in Unity only. Sets the delegate object you wish to be notified about achievement changes.
     *
     * @param delegate Object implementing the CrystalAchievementsDelegate interface.
     */
    public static void setUnityDelegate(CrystalAchievementsDelegate delegate) {
        _delegate = delegate;
    }

    private String urlForAchievements() {

        PrivateSession session = PrivateSession.sharedInstance();
        // The signature has no varying value, so the URL stays the same and works as both cache
        // key and notification name.
        String payloadToHex = session.appId() + session.secretKey() + Common.KSecretKey1 + KSecretKey2;
        String hashed = StringUtils.hexHashForString(payloadToHex.toLowerCase());
        return ServerUtils.CRYSTAL_SERVER + "/crystal/achievement_data?sig=" + hashed;
    }

    /**
     * Returns the IDs of the unlocked achievements from the cached achievement data.
     *
     * @return A list of achievement IDs, or null if no achievement data is cached yet; a fetch is then queued.
     */
    public List<String> getAchievementsUnlocked() {

        List<String> result = null;
        JSONArray array = dataForAchievements();

        if (array != null) {
            result = new ArrayList<String>();

            for (int i = 0; i < array.length(); i++) {
                result.add(array.optString(i));
            }
        }
        return result;
    }

    @Override
    public void onNotification(String name, Object data) {

        List<String> unlockedAchievements = getAchievementsUnlocked();
        FetchManagerResourceStatus status = NotificationUtils.resourceStatus(data);
        // The delegate is static and shared by every instance and by setUnityDelegate.
        if (_delegate != null) {
            _delegate.crystalAchievementsUpdated(status == FetchManagerResourceStatus.ResourceAvailable, unlockedAchievements);
        }
    }

    /**
     * Sets the static delegate, replacing the one set through any instance or through
     * setUnityDelegate.
     */
    public void setDelegate(CrystalAchievementsDelegate delegate) {
        _delegate = delegate;
    }
}
