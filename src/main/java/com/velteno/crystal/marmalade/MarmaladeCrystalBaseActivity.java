/*
 * Sets up a full-screen Marmalade loader activity and connects it to the Crystal session and a
 * shared restorable UI proxy. The app id, version, secret key and theme must be set through the
 * setters before onCreate runs, because onCreate reads them once to call CrystalSession.init. The
 * first setContentView wraps the loader's view in a white RelativeLayout. onCreate then hands that
 * layout to the session, and the lifecycle callbacks pass it to the proxy. Most delegate callbacks
 * do nothing; the pull tab is placed at the bottom edge with the profile tab selected.
 */
package com.velteno.crystal.marmalade;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.velteno.crystal.CrystalDelegate;
import com.velteno.crystal.CrystalSession;
import com.velteno.crystal.PrivateSession;
import com.velteno.crystal.IAttachableUserInterfaceDelegate;
import com.velteno.crystal.MarketType;
import com.velteno.crystal.ui.CrystalUserInterfaceType;
import com.velteno.crystal.ui.MainUiTabConfiguration;
import com.velteno.crystal.ui.PullTabConfiguration;
import com.velteno.crystal.ui.restorable.IRestorableUi;
import com.velteno.crystal.ui.restorable.RestorableUiProxy;
import com.velteno.crystal.ui.theming.PulltabFrameData.PullTabEdge;
import com.velteno.crystal.utils.Reference;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.util.List;

public class MarmaladeCrystalBaseActivity extends LoaderActivity  implements IAttachableUserInterfaceDelegate, CrystalDelegate
{
    /**
     * Static, so every instance of this activity feeds the same proxy; lifecycle calls from each
     * instance reach one shared UI holder.
     */
    static private RestorableUiProxy mUiProxy = new RestorableUiProxy();

    /**
     * Wrapper created by the first setContentView call; it stays null until then and is the layout
     * given to the session and the proxy.
     */
    private RelativeLayout mLayout = null;
    private String _appId = null;
    private double _appVersion = 0.0;
    private String _secretKey = null;
    private String _themeName = null;
        
    @Override
    public CrystalUserInterfaceType autoAttachUi()
    {
        // The session attaches the pull-tab style of UI automatically.
        return CrystalUserInterfaceType.PullTab;
    }

    @Override
    public void globalNavigationActivityDetails(Reference<MainUiTabConfiguration> tabConfiguration, Reference<String> activityTitle, Reference<String> activitySubtitle)
    {
           
    }

    @Override
    public void inAppPurchaseSupported(boolean supported)
    {
            
    }

    @Override
    public void padtabDetails(Reference<MainUiTabConfiguration> activeTab, Reference<String> activityTitle, Reference<String> activitySubtitle)
    {
    }

    @Override
    public void pulltabDetails(Reference<PullTabEdge> pullTabEdge, Reference<PullTabConfiguration> currentTab, Reference<String> activityTitle)
    {
        // The results go back through the Reference out-parameters; activityTitle is left as the
        // caller passed it.
        pullTabEdge.setData(PullTabEdge.Bottom);
        currentTab.setData(PullTabConfiguration.Profile);
    }

    @Override
    public void multitabDetails(Reference<PullTabEdge> multitabEdge, List<PullTabConfiguration> configs, Reference<String> activityTitle)
    {
    }

    @Override
    public void crystalUiDeactivated()
    {
    }

    @Override
    public void challengeStarted(String challenge)
    {
    }
    
    @Override
    public void ThemeUnzipped(int resourceId)
    {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The proxy gets this activity both as the activity and as the delegate, plus the current
        // wrapper layout, so it can rebuild its UI for the new configuration.
        mUiProxy.onConfigurationChanged(this, this, mLayout);
    }

    @Override
    public Activity activity()
    {
        return this;
    }

    @Override
    public void setRestorable(IRestorableUi ui)
    {
        mUiProxy.setUi(ui);
    }
    
    public String appId()
    {
        return _appId;
    }

    public double appVersion()
    {
        return _appVersion;
    }

    public String themeName()
    {
        return _themeName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features have to be requested before any content view is set, and super.onCreate
        // in the loader sets one, so these two lines must stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        super.onCreate(savedInstanceState);
        
        // The getters return whatever the setters stored, so values set after this call never
        // reach the session.
        CrystalSession.init(this, this, appId(), getPackageName(), appVersion(), themeName(), secretKey(), getWindow(), MarketType.AndroidMarket, false);
        // The loader has set its view by now, so the session gets this activity's layout.
        CrystalSession.setActiveLayout(mLayout);
        // This registration is repeated in onResume so the session points at this activity again
        // whenever it returns to the foreground.
        PrivateSession.sharedInstance().setCurrentActivity(this);
        mUiProxy.onActivityCreate(this, savedInstanceState, this);
    }

    public String secretKey()
    {
        return _secretKey;
    }

    public void setAppId(String appId)
    {
        _appId = appId;
    }

    public void setAppVersion(double version)
    {
        this._appVersion = version;
    }

    public void setSecretKey(String secretKey)
    {
        this._secretKey = secretKey;
    }

    public void setTheme(String themeName)
    {
        this._themeName = themeName;
    }
    
    @Override
    public void setContentView(View view)
    {
        // Only the first call takes effect: later calls leave the existing wrapper and its first
        // view in place and do not pass the new view on.
        if (mLayout == null)
        {
            mLayout = new RelativeLayout(this);
            mLayout.setBackgroundColor(Color.WHITE);
            // MATCH_PARENT in both directions makes the wrapped view fill the whole wrapper.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            mLayout.addView(view, lp);
            
            super.setContentView(mLayout);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mUiProxy.onActivityPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        PrivateSession.sharedInstance().setCurrentActivity(this);
        // The proxy gets the wrapper layout again on resume so it can attach its UI to it.
        mUiProxy.onActivityResume(mLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is passed to the proxy after the loader has handled it.
        mUiProxy.onActivityResult(requestCode, resultCode, data);
    }
}
