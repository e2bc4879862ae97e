/*
 * Callbacks for UI deactivation, in-app purchase support and challenge start, plus the theming
 * callbacks.
 */
package com.velteno.crystal;

public interface CrystalDelegate extends ThemingDelegate {

    public void crystalUiDeactivated();

    public void inAppPurchaseSupported(boolean supported);

    public void challengeStarted(String sourceChallengeID);
}
