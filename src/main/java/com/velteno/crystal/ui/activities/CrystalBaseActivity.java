/*
 * Provides a base Android activity that builds a full-screen RelativeLayout as its content,
 * registers it and itself with the Crystal sessions, and routes lifecycle events to a
 * RestorableUiProxy. The proxy calls back into this class as its IAttachableUserInterfaceDelegate
 * to learn which UI to attach and with what settings. Subclasses override those callbacks to pick
 * a UI, and add their own content through setGameView. Registration is repeated in onResume so the
 * sessions point at this activity again whenever it returns to the foreground.
 */
package com.velteno.crystal.ui.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.velteno.crystal.CrystalSession;
import com.velteno.crystal.IAttachableUserInterfaceDelegate;
import com.velteno.crystal.PrivateSession;
import com.velteno.crystal.ui.CrystalUserInterfaceType;
import com.velteno.crystal.ui.MainUiTabConfiguration;
import com.velteno.crystal.ui.PullTabConfiguration;
import com.velteno.crystal.ui.restorable.IRestorableUi;
import com.velteno.crystal.ui.restorable.RestorableUiProxy;
import com.velteno.crystal.ui.theming.PulltabFrameData.PullTabEdge;
import com.velteno.crystal.ui.theming.Theming;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.Reference;

import java.util.List;

public class CrystalBaseActivity extends Activity implements IAttachableUserInterfaceDelegate {

	/**
	 * Root content view, created in onCreate. It is null before then, so layout() and setGameView
	 * must not run earlier.
	 */
	private RelativeLayout layout;
	/**
	 * Built with the activity object, so the lifecycle methods can use it from onCreate on.
	 */
	protected RestorableUiProxy _restoreUiProxy = new RestorableUiProxy();
	
	/**
	 * Allow the screen to be able to sleep. Should be overridden to return custom
	 * based behaviours
	 * See {@link CrystalBaseActivity#stopScreenSleeping()} for complementary 
	 * behaviour. 
	 */    
	public void allowScreenToSleep() {}
	
	/**
	 * stop the screen from sleeping. Should be overridden to return custom
	 * based behaviours
	 * See {@link CrystalBaseActivity#allowScreenToSleep()} for complementary 
	 * behaviour. 
	 */    
	public void stopScreenSleeping() {}
	
	/**
	 * Public way for subclasses or callers to switch the attached Crystal UI after creation. None
	 * detaches the current one.
	 */
	public void attachUi(CrystalUserInterfaceType  uiType) {
        _restoreUiProxy.attachUi(uiType);
	}

	/**
	 * Returning None means a fresh start, with no saved state, attaches no Crystal UI unless a
	 * subclass overrides this.
	 */
	@Override
	public CrystalUserInterfaceType autoAttachUi() {
		return CrystalUserInterfaceType.None;
	}

	@Override
	public Activity activity() {
		return this;
	}

	/**
	 * Empty implementations leave each Reference at the default the proxy preset: for a pull tab,
	 * the Bottom edge, the Crystal configuration and no URL.
	 */
	@Override
	public void pulltabDetails(Reference<PullTabEdge> edge,
			Reference<PullTabConfiguration> configuration, Reference<String> initialURL) {}

	@Override
	public void multitabDetails(
			Reference<PullTabEdge> edge,
			List<PullTabConfiguration> configurations, 
			Reference<String> initialURL) {}

	@Override
	public void padtabDetails(Reference<MainUiTabConfiguration> configuration, Reference<String> configurationId, Reference<String> initialURL) {}
	
	@Override
	public void globalNavigationActivityDetails(Reference<MainUiTabConfiguration> configuration, Reference<String> configurationId, Reference<String> initialURL) {}

	/**
	 * Replaces the proxy's current UI without detaching the previous one from the view.
	 */
	@Override
	public void setRestorable(IRestorableUi restorable) {
        _restoreUiProxy.setUi(restorable);
	}
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		// onActivityCreate sets the delegate again, but setting it here makes delegate() usable as
		// soon as possible.
		_restoreUiProxy.setDelegate(this);
		// Android requires requestWindowFeature before setContentView; calling it later throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		RelativeLayout.LayoutParams fill_parent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		
		layout = new RelativeLayout(this);
		layout.setLayoutParams(fill_parent);
        

		setContentView(layout);
		
		// A failure registering with the sessions is only logged, and creation still reaches the
		// proxy step below.
		try {
			CrystalSession.setActiveLayout(layout);
			PrivateSession.sharedInstance().setCurrentActivity(this);
			PrivateSession.sharedInstance().setContext(this);
		} catch (Exception e) {
			if (DLog.isErrorLoggingEnabled()) {
				DLog.error("CrystalBaseActivity", e.getLocalizedMessage(), e);
			}
		}
	
		// Runs last, so the layout exists and has been handed to the sessions before the proxy
		// restores a saved UI or auto-attaches one.
		_restoreUiProxy.onActivityCreate(this, savedInstanceState, this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle b) {
		// Writes the proxy's "uitype" marker and UI state into the bundle; the proxy reads them
		// back in onActivityCreate.
		if(_restoreUiProxy != null) {
			_restoreUiProxy.saveStateToBundle(b);		
		}
	}	
	
	@Override
	public void onLowMemory() {
		if (DLog.isInfoLoggingEnabled()) {
			DLog.info("Low Memory", "CrystalBaseActivity low memory triggered");
		}
		// getMemoryInfo fills this object once; the figures are only logged, and only when info
		// logging is on.
		ActivityManager.MemoryInfo myMemInfo = new ActivityManager.MemoryInfo();
		ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		actManager.getMemoryInfo(myMemInfo);
		if (DLog.isInfoLoggingEnabled()) {
			DLog.info("Low Memory", "Memory threshold is " + myMemInfo.threshold);
		}
		if (DLog.isInfoLoggingEnabled()) {
			DLog.info("Low Memory", "Available Memory is " + myMemInfo.availMem);
		}

		// The actual response to low memory is to have the theming cache release what it holds.
		Theming.instance(this).receivedMemoryWarning();
		if (DLog.isInfoLoggingEnabled()) {
			DLog.info("Low Memory", "Released cache");
		}
		if (DLog.isInfoLoggingEnabled()) {
			DLog.info("Low Memory",	"Available Memory after cache free" + myMemInfo.availMem);
		}
	}
	
	// Base implementation of the pause/resume handling
    @Override
    protected void onPause() { 
        // The proxy saves the persistable cookie store before CrystalSession is told about the
        // pause.
        super.onPause();
		_restoreUiProxy.onActivityPause();
		CrystalSession.onActivityPause();
    }

	@Override
	protected void onResume() { 
		super.onResume();
		// Runs on every resume; the base version does nothing, so any wake-lock behaviour comes
		// from a subclass.
		this.stopScreenSleeping();		
		// Registers the same layout and activity as onCreate, then notifies CrystalSession. A
		// failure is logged, not thrown.
		try {
			CrystalSession.setActiveLayout(layout);
			PrivateSession.sharedInstance().setCurrentActivity(this);
			PrivateSession.sharedInstance().setContext(this);
			CrystalSession.onActivityResume();
		} catch (Exception e) {
			if (DLog.isErrorLoggingEnabled()) {
				DLog.error("CrystalBaseActivity", e.getLocalizedMessage(), e);
			}
		}
	}
	
	/**
	 * Inflating with a null root drops the XML root's layout_ attributes; setGameView(View) then
	 * gives it fill-parent sizing.
	 */
	protected View setGameView(int layoutId) {
	    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View v = inflater.inflate(layoutId, null);
	    
	    setGameView(v);
	    return v;
	}
	
	protected void setGameView(View gameView) {
	    RelativeLayout.LayoutParams fill_parent = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	    // The game view becomes a child of the shared root layout, the same layout the sessions
	    // were given.
	    layout().addView(gameView, fill_parent);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the attached UI's navigation controller. Nothing happens when no UI is
        // attached.
        _restoreUiProxy.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Passes this activity as both parent and delegate, and the same root layout, so the proxy
		// can save, detach and rebuild the UI in place.
		_restoreUiProxy.onConfigurationChanged(this, this, layout());
	}
	
	protected RelativeLayout layout() {
		return layout;
	}
	
	
}
