package example;

import android.os.Bundle;

import com.velteno.crystal.CrystalDelegate;
import com.velteno.crystal.CrystalSession;
import com.velteno.crystal.MarketType;
import com.velteno.crystal.ui.CrystalUserInterfaceType;
import com.velteno.crystal.ui.activities.CrystalBaseActivity;

/**
 * The SDK's example: a game activity that starts a session with the shipped theme and opens the
 * main UI.
 */
public class CrystalExampleActivity extends CrystalBaseActivity implements CrystalDelegate {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is both the session's delegate and its host, with the same app id and theme
        // as the tests.
        CrystalSession.init(this, this, "4242", getPackageName(), 1.0, "crystal_theme", "secret", getWindow(), MarketType.AndroidMarket);
    }

    public void openCrystal() {
        // Opens the main UI over this activity.
        attachUi(CrystalUserInterfaceType.GlobalNavigationActivity);
    }

    public void crystalUiDeactivated() {
        System.out.println("Crystal UI closed");
    }

    public void inAppPurchaseSupported(boolean supported) {
    }

    public void challengeStarted(String challenge) {
        System.out.println("Challenge " + challenge + " started");
    }

    public void ThemeUnzipped(int themeResourceId) {
    }
}
