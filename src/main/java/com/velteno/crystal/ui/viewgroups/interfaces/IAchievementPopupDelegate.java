/*
 * Callback given an AchievementPopup once it has finished displaying.
 */
package com.velteno.crystal.ui.viewgroups.interfaces;

import com.velteno.crystal.ui.viewgroups.AchievementPopup;

public interface IAchievementPopupDelegate {

    public void achievementFinishedDisplaying(AchievementPopup popup);
}
