/*
 * Kinds of server data; Sms has no type string and is written as unknown.
 */
package com.velteno.crystal.serverdata;

public enum AbstractServerDataType
{
    Unknown,
    AnalyticData,
    UIDescription,
    ImageData,
    DeviceToken,
    NullPost,
    Leaderboard,
    PlayerData,
    Achievement,
    Affiliate,
    PurchaseNonce,
    Sms
}
