/*
 * Owns at most one attached Crystal UI at a time, held as an IRestorableUi, and keeps a weak
 * reference to the delegate that chooses it. attachUi detaches any current UI, then runs a handler
 * per UI type. Each handler presets Reference holders with defaults and lets the delegate
 * overwrite them. It then builds a PullTab or asks PrivateSession to open the Crystal UI at a tab.
 * For lifecycle, onActivityCreate rebuilds from a saved Bundle or auto-attaches. saveStateToBundle
 * writes the "uitype" marker that recreateStateFromBundle reads, and onConfigurationChanged saves,
 * detaches and re-runs creation. setDelegate must precede any attach, because the handlers call
 * delegate().
 */
package com.velteno.crystal.ui.restorable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.velteno.crystal.utils.ServerUtils;
import com.velteno.crystal.CrystalSession;
import com.velteno.crystal.IAttachableUserInterfaceDelegate;
import com.velteno.crystal.PersistableCookieStore;
import com.velteno.crystal.PrivateSession;
import com.velteno.crystal.ui.CrystalUserInterfaceType;
import com.velteno.crystal.ui.MainUiTabConfiguration;
import com.velteno.crystal.ui.PullTabConfiguration;
import com.velteno.crystal.ui.theming.PulltabFrameData.PullTabEdge;
import com.velteno.crystal.ui.viewgroups.padTab.PadTab;
import com.velteno.crystal.ui.viewgroups.pullTab.IPullTabDelegate;
import com.velteno.crystal.ui.viewgroups.pullTab.PullTab;
import com.velteno.crystal.ui.viewgroups.pullTab.PullTab.PullTabState;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.Reference;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class RestorableUiProxy implements IPullTabDelegate {

    /**
     * The one current UI. Each attach path detaches the old value before storing a new one.
     */
    private IRestorableUi _restorable = null;
    /**
     * Held weakly so the proxy does not keep the activity alive. delegate() returns null once it
     * is collected.
     */
    private WeakReference<IAttachableUserInterfaceDelegate> _delegate = null;

    
    /**
     * Opens the same profiletab/PROFILE pair as activateCrystalUIAtProfile.
     */
    private void activateCrystalUI() {
        String tab = "profiletab";   
        activateUi(tab, null, true, "PROFILE");
    }
    private void activateCrystalUIAtAchievements() {
        String tab = "achievementstab";
        activateUi(tab, null, true, "ACHIEVEMENTS");
    }    
    
    private void activateCrystalUIAtChallenges() {
        String tab = "challengestab";
        activateUi(tab, null, true, "CHALLENGES");
    }

    /**
     * Gifting, virtual currencies and virtual goods all use "giftingtab" and differ only by the
     * starting URL built from the server base.
     */
    private void activateCrystalUIAtGifting()  {
        String tab = "giftingtab";
        String url = ServerUtils.CRYSTAL_SERVER + "/crystal/gifts_and_market.cuid";
        activateUi(tab, url, true, "GIFTING");
    }
    
    /**
     * The id is concatenated as given. For example, "abc" yields
     * ".../leaderboard_global.cuid?gameConfigID=abc", and a null id becomes the text "null".
     */
    private void activateCrystalUIAtLeaderboardWithId(String configurationId)  {
        String tab = "leaderboardtab";
        String url = ServerUtils.CRYSTAL_SERVER + "/crystal/leaderboard_global.cuid?gameConfigID=" + configurationId;
        activateUi(tab, url, true, "LEADERBOARDS");
    }
    
    private void activateCrystalUIAtLeaderboards()  {
        String tab = "leaderboardtab";
        activateUi(tab, null, true, "LEADERBOARDS");
    }
    
    private void activateCrystalUIAtProfile() {
        String tab = "profiletab";
        activateUi(tab, null, true, "PROFILE");
    }
    
    private void activateCrystalUIAtVirtualCurrencies()  {
        String tab = "giftingtab";
        String url = ServerUtils.CRYSTAL_SERVER + "/crystal/virtual_currencies.cuid";
        activateUi(tab, url, true,  "VIRTUALCURRENCIES");
    }
    
    private void activateCrystalUIAtVirtualGoods()  {
        String tab = "giftingtab";
        String url = ServerUtils.CRYSTAL_SERVER + "/crystal/virtual_goods_store.cuid";
        activateUi(tab, url, true, "VIRTUALGOODS");
    }
    
    /**
     * Covers all nine tab values. The id matters only for LeaderboardsWithId, and a null
     * requiredTab throws NullPointerException at the switch.
     */
    private void activateCrystalUi(MainUiTabConfiguration requiredTab, String id) {
    	
        switch(requiredTab) {
            case Crystal: activateCrystalUI(); break;
            case Profile: activateCrystalUIAtProfile(); break;
            case Challenges: activateCrystalUIAtChallenges(); break;
            case Leaderboards: activateCrystalUIAtLeaderboards(); break;
            case LeaderboardsWithId: activateCrystalUIAtLeaderboardWithId(id); break;
            case Achievements: activateCrystalUIAtAchievements(); break;
            case Gifting: activateCrystalUIAtGifting(); break;
            case VirtualCurrencies: activateCrystalUIAtVirtualCurrencies(); break;
            case VirtualGoods: activateCrystalUIAtVirtualGoods(); break;
            default: break;
        }
    }
    
    /**
     * The previous UI is detached without animation before PrivateSession builds the new one,
     * whose result becomes the current UI.
     */
    private void activateUi(String initialTab, String initialURL, boolean animated, String tabTitle) {
		if(_restorable != null) {
			_restorable.detachFromView(false);
			_restorable = null;
		}
		
      _restorable = PrivateSession.sharedInstance().activateCrystalUi(initialTab, initialURL, animated, tabTitle);
    }
    
    /**
     * Profile is preset, so a delegate that writes nothing opens the profile tab.
     */
    private void handleAttachGlobalNavigationActivity() {
        Reference<MainUiTabConfiguration> configurationRef = new Reference<MainUiTabConfiguration>(MainUiTabConfiguration.Profile);
        Reference<String> idRef = new	 Reference<String>();
        // idRef is passed in the initialURL slot and null in the configurationId slot. Whatever
        // the delegate writes as the URL is what activateCrystalUi receives as the id.
        this.delegate().globalNavigationActivityDetails(configurationRef, null, idRef);
        activateCrystalUi(configurationRef.data(), idRef.data());
    }

    /**
     * Defaults to the Bottom edge with an empty tab list that the delegate fills. If building
     * throws, the error is printed and no UI remains attached, since attachMultiTab has already
     * cleared the old one.
     */
    private void handleAttachMultiTab() {
        Reference<PullTabEdge> edge = new Reference<PullTabEdge>(PullTabEdge.Bottom);
        List<PullTabConfiguration> config = new ArrayList<PullTabConfiguration>();
        Reference<String> initialURLRef = new Reference<String>();
        this.delegate().multitabDetails(edge, config, initialURLRef);
        try {
            this.attachMultiTab(config, initialURLRef.data(), this.delegate().activity(), edge.data());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private void handleAttachPadTab() {
    	// Uses the same Reference layout as the global navigation handler: Profile by default and
    	// the third slot read as the id.
    	Reference<MainUiTabConfiguration> configurationRef = new Reference<MainUiTabConfiguration>(MainUiTabConfiguration.Profile);
        Reference<String> idRef = new	 Reference<String>();        
        
        this.delegate().padtabDetails(configurationRef, null, idRef);
        activateCrystalUi(configurationRef.data(), idRef.data());
    }
    
    /**
     * Preset defaults are the Bottom edge, the Crystal configuration and the Top state. For
     * example, a delegate choosing News gets the tabs string "news" in the Middle state.
     */
    private void handleAttachPulltab() {
        
        Reference<PullTabEdge> edgeRef = new Reference<PullTabEdge>(PullTabEdge.Bottom);
        Reference<PullTabConfiguration> configurationRef = new Reference<PullTabConfiguration>(PullTabConfiguration.Crystal);
        Reference<PullTabState> stateRef = new Reference<PullTabState>(PullTabState.Top);
        Reference<String> urlRef = new Reference<String>();        

        this.delegate().pulltabDetails(edgeRef, configurationRef, urlRef);
        
        // The news tab opens in the middle state
        if(configurationRef.data() == PullTabConfiguration.News) {
        	stateRef.setData(PullTabState.Middle);
        }
        String requiredTabs = configurationRef.data().toString();

        try {
            // activateFirst is false. IO or JSON failures are printed and swallowed, which leaves
            // no UI attached.
            this.attachPullTab(
            		PrivateSession.sharedInstance().activeLayout(),
            		edgeRef.data(), 
            		requiredTabs, 
            		stateRef.data(), 
            		urlRef.data(),
            		false);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and attaches the PullTab directly. Unlike attachPullTab, it neither sets this proxy
     * as the tab's delegate nor reports to PrivateSession.uiHasBeenActivated.
     */
    public void attachMultiTab(final Context context, final RelativeLayout layout, final Activity parent, final PullTabEdge edge, List<String> tabs, PullTabState state, String initialURL) throws IOException, JSONException {
        if (_restorable != null) {
            _restorable.detachFromView(false);
            _restorable = null;
        }
        
        _restorable =  new PullTab(context, edge, layout, tabs, parent, state, initialURL);
        _restorable.attachToView();
    }
    
    /**
     * Converts each value with toString, so [Profile, Settings] becomes ["profile", "settings"].
     * The state is always Top, and the context and layout come from PrivateSession.
     */
    protected void attachMultiTab(final List<PullTabConfiguration> tabs, String initialURL, final Activity parent, final PullTabEdge edge) throws IOException, JSONException {

        List<String> tabStrings = new ArrayList<String>();
        for(int i = 0; i < tabs.size(); ++i) {
            tabStrings.add(tabs.get(i).toString());
        }
    		this.attachMultiTab(PrivateSession.sharedInstance().context(), 
    				PrivateSession.sharedInstance().activeLayout(), 
    				parent, 
    				edge, 
    				tabStrings, 
    				PullTabState.Top, 
    				initialURL);
    }
    
    /**
     * Same as the five-argument form with no initial URL.
     */
    public void attachPullTab(final RelativeLayout layout, PullTabEdge edge, String tab, PullTabState state) throws IOException, JSONException {
        this.attachPullTab(layout, edge, tab, state, null);
    }
    
    /**
     * Same as the full form with activateFirst false.
     */
    public void attachPullTab(final RelativeLayout layout, PullTabEdge edge, String tabs, PullTabState state, String initialURL) throws IOException, JSONException {
    	this.attachPullTab(layout, edge, tabs, state, initialURL, false);
    }
    
    public void attachPullTab(final RelativeLayout layout, PullTabEdge edge, String tabs, PullTabState state, String initialURL, boolean activateFirst) throws IOException, JSONException {
        // As in attachMultiTab, any existing UI is detached first, so only one is attached.
        if (_restorable != null) {
            _restorable.detachFromView(false);
            _restorable = null;
        }
        // Context and activity come from PrivateSession rather than from parameters; only the
        // layout is taken from the caller.
        PullTab pullTab = new PullTab(PrivateSession.sharedInstance().context(), edge, layout, tabs,  PrivateSession.sharedInstance().currentActivity(), state, initialURL);
        pullTab.setDelegate(this);
        pullTab.attachToView(activateFirst);
        
        // Stored only after attachToView returns. If the constructor or attach throws, the current
        // UI stays null.
        _restorable = pullTab;
        // Reported as PullTab even when the tabs string names several tabs.
        PrivateSession.sharedInstance().uiHasBeenActivated(CrystalUserInterfaceType.PullTab);
    }
    
    /**
     * None detaches with animation but keeps the reference, which detachUi then clears. Any other
     * type detaches and clears the current UI before running its handler.
     */
    public void attachUi(CrystalUserInterfaceType  uiType) {
       
        if(uiType == CrystalUserInterfaceType.None) {
            if(this.restorableUi() != null) {
            	this.restorableUi().detachFromView(true);
            }
        }
        else {
            if(this.restorableUi() != null) {
            	this.restorableUi().detachFromView(true);
                this.setUi(null);
            }
            switch(uiType){
	            case PullTab:
                    if(DLog.isInfoLoggingEnabled()) {
                        DLog.info("RestorablUiProxy", "Handling Attach PullTab");
                    }
	                handleAttachPulltab();
	            	break;
	            case PullTabMultiTab:
	            	handleAttachMultiTab();
	            	break;
	            case PadTab:
	            	handleAttachPadTab();
	            	break;
	            case GlobalNavigationActivity:
	                handleAttachGlobalNavigationActivity();
	                break;
	            default: break;
	            }
            
        }
    }
    
    /**
     * Throws NullPointerException if setDelegate was never called, and returns null after the
     * delegate is collected.
     */
    public IAttachableUserInterfaceDelegate delegate() {
        return _delegate.get();
    }
    
    /**
     * attachUi(None) leaves the detached UI referenced, so the reference is dropped here.
     */
    public void detachUi() {
    	this.attachUi(CrystalUserInterfaceType.None);
    	this._restorable = null;
    }

    /**
     * The delegate is set first because auto-attach calls delegate(). A non-null bundle means
     * restore; otherwise the delegate's autoAttachUi choice is attached.
     */
    public void onActivityCreate(Activity parent, Bundle savedInstanceState, IAttachableUserInterfaceDelegate delegate) {
        if(DLog.isInfoLoggingEnabled()) {
            DLog.info("RestorableUiProxy.onActivityCreate", "+");
        }
        this.setDelegate(delegate);
        
        if (savedInstanceState!=null) {            
            // The parent serves as both context and activity.
            this.recreateStateFromBundle(savedInstanceState, parent, parent);
        } else {
            CrystalUserInterfaceType uiType = this.delegate().autoAttachUi();
            this.attachUi(uiType); 
        }
        
        if(DLog.isInfoLoggingEnabled()) {
            DLog.info("RestorableUiProxy.onActivityCreate", "-");
        }
    }
    
    public void onActivityPause() {
        if(DLog.isInfoLoggingEnabled()) {
            DLog.info("RestorableUiProxy.onActivityPause", "+");
        }
        // Cookies are written out on every pause, so they persist if the process is later killed.
        PersistableCookieStore.instance().save();
        if(DLog.isInfoLoggingEnabled()) {
            DLog.info("RestorableUiProxy.onActivityPause", "-");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if(this.restorableUi() != null) {
        	// Only the attached UI's navigation controller receives the result.
        	this.restorableUi().navigationController().onActivityResult(requestCode, resultCode, data);
        }
    }    
    
    public void onActivityResume(final RelativeLayout layout) {
        if(DLog.isInfoLoggingEnabled()) {
            DLog.info("RestorableUiProxy.onActivityResume", "+");
        }
        // Only updates the session's active layout; it does not touch the attached UI.
        CrystalSession.setActiveLayout(layout);
        if(DLog.isInfoLoggingEnabled()) {
            DLog.info("RestorableUiProxy.onActivityResume", "-");
        }
    }

    public void onConfigurationChanged(Activity parent, IAttachableUserInterfaceDelegate delegate, RelativeLayout layout) {
        
        // Save the current UI state and rebuild from it
        Bundle b = null;
        if(this._restorable != null) {
            b = new Bundle();
            // The state is written through the same method used for onSaveInstanceState, so the
            // bundle has the "uitype" marker when the UI wants saving.
            this.saveStateToBundle(b);
            
            // Detach the current UI
			this._restorable.detachFromView(false);
			this._restorable = null;
			// A UI that saved nothing is not rebuilt; onActivityCreate then auto-attaches.
			if (b.isEmpty()) {
				b = null;
			}
        }

        // With no UI attached, b stays null and the delegate's autoAttachUi choice is attached.
        // For example, a saved pad tab yields "uitype"="padtab" and is rebuilt as a PadTab.
        this.onActivityCreate(parent, b, delegate); // Construct with bundle.
    }
    
	@Override
	public void pullTabChangedToState(PullTab pt, PullTabState toState) {}

	/**
	 * The rebuilt UI's restoreStateFromBundle attaches it to the active layout again.
	 */
	public void recreateStateFromBundle(Bundle savedInstanceState, final Context context, final Activity activity) {
        
        if(savedInstanceState != null) {
            // Reads the marker that saveStateToBundle wrote. A missing or unrecognised value
            // leaves the current UI unchanged.
            String uiType = savedInstanceState.getString("uitype");
            if(uiType != null) {
                if(uiType.compareTo("padtab") == 0) {
                    _restorable = new PadTab();
                    _restorable.restoreStateFromBundle(savedInstanceState);
                }
                else if (uiType.compareTo("pulltab") == 0) {
                    // A pull tab is created through PullTab's factory method and then filled from
                    // the bundle, rather than through the constructor.
                    _restorable = PullTab.PullTabToBeInitialisedByBundle();
                    _restorable.restoreStateFromBundle(savedInstanceState);
                }
            }
        }
    }
       
    public IRestorableUi restorableUi() {
        return _restorable;
    }

    public void saveStateToBundle(Bundle b) {

        // Nothing is written unless the UI asks to be saved. The marker goes in before the UI's
        // own state.
        if(_restorable != null && this._restorable.wantsToSaveState()) {

            // A UI that is neither PadTab nor PullTab saves its state without a marker, so
            // recreateStateFromBundle will not rebuild it.
            if (_restorable instanceof PadTab) {
                b.putString("uitype", "padtab");
            } else if (_restorable instanceof PullTab) {
                b.putString("uitype", "pulltab");
            }
            
            _restorable.saveStateToBundle(b);
        }
    }
    
    public void setDelegate(IAttachableUserInterfaceDelegate delegate) {
        _delegate = new WeakReference<IAttachableUserInterfaceDelegate>(delegate);
    }
    
    /**
     * Replaces the reference without detaching the previous UI from the view.
     */
    public void setUi(IRestorableUi ui) {
        _restorable = ui;
    }
}
