/*
 * Callback receiving whether the achievements fetch succeeded and the unlocked IDs, which may be
 * null.
 */
package com.velteno.crystal;

import java.util.List;

public interface CrystalAchievementsDelegate {

    void crystalAchievementsUpdated(boolean success, List<String> achievementsUnlocked);
}
