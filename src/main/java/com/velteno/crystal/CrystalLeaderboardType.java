package com.velteno.crystal;

/**
 * <p>An enumerated value for setting the leaderboard type.</p>
 */
public enum CrystalLeaderboardType {
    /**
     * Time-windowed scopes follow the general scopes. The _TEST entries are hourly variants.
     */
    Global,
    National,
    Local,
    ThisMonth,
    LastMonth,
    ThisWeek,
    LastWeek,
    Today,
    Yesterday,
    ThisHour_TEST,
    LastHour_TEST
}
