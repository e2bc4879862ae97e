/*
 * Callback that delivers leaderboard entries to the caller, one call per category.
 */
package com.velteno.crystal;

import java.util.List;

public interface CrystalLeaderboardsDelegate {
    void crystalLeaderboardUpdated(boolean infoAvailable, String gameConfigId, CrystalLeaderboardType type, List<CrystalLeaderboards.Entry> entries, int category);
}
