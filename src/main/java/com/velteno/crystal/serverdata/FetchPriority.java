/*
 * Ranks server-data fetches by integer value and maps a raw integer back to a priority.
 */
package com.velteno.crystal.serverdata;

public enum FetchPriority {
	AppConfiguration(1),
	AwaitingDisplay(10),
	PrefetchPageLinks(100),
	TabData(200),
	TabContent(300),
	ImageData(400),
	PlayerData(499),
	LeaderboardData(500),
	AchievementData(600),
	Unknown(10000);

	public final int Value;
	private FetchPriority (int v) {
		Value = v;
	}
	
	/**
	 * Scans from the last constant backward and returns the first one whose Value is strictly
	 * below the argument. For example, 450 passes 10000, 600, 500 and 499 and stops at ImageData
	 * (400). An exact match falls through: 10 gives AppConfiguration. Any value of 1 or below
	 * gives Unknown.
	 */
	public static FetchPriority fromValue(int value) {
		FetchPriority[] array = FetchPriority.values();
		int arrayIndex = array.length - 1;
		while (arrayIndex >= 0) {
			if (value > array[arrayIndex].Value) {
				return array[arrayIndex];
			}
			arrayIndex--;
		}
		return FetchPriority.Unknown;
	}
}
