/*
 * Hosts a Unity player and the Crystal UI in one activity: setContentView wraps whatever view it
 * is given in a RelativeLayout and registers that layout with CrystalSession as the active layout.
 * Public attach and activate methods post work to that layout. The posted work records the
 * requested tab, edge and optional leaderboard id in instance fields, then asks the shared static
 * RestorableUiProxy to attach a pull tab, a multi-tab pull tab or the global navigation UI. The
 * IAttachableUserInterfaceDelegate callbacks near the end hand those recorded values out through
 * Reference holders, and setupUi and multitabDetails clear what they hand out. Lifecycle methods
 * keep PrivateSession, CrystalSession and the proxy pointed at the live activity, and static
 * getters publish its context and window.
 */
package com.velteno.crystal.unitySdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.Reference;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

// Custom activity class to Unity
/**
 * Unity player activity that hosts both the Unity content and the Crystal UI
 * in a single layout.
 */
public class CrystalUnityBase extends UnityPlayerActivity implements IAttachableUserInterfaceDelegate
{
	/**
	 * Set only by the first onCreate and kept for the life of the process, because the application
	 * context does not belong to any single activity; onDestroy never clears it.
	 */
	private static Context 	  mAppContext = null;
	/**
	 * Window of the most recently created activity; onDestroy clears it only while that activity
	 * is still the current instance.
	 */
	private static Window 	  mAppWnd = null;
	/**
	 * Static, so one proxy serves every instance of this activity and the UI it holds carries over
	 * from a destroyed activity to the next onCreate. Every attach call and every lifecycle
	 * forward goes through this object.
	 */
	private static RestorableUiProxy _restoreUiProxy = new RestorableUiProxy();
	
	/**
	 * The most recently created activity as a Context, exposed through activityContext(); it
	 * follows the same clearing rule as mAppWnd.
	 */
	private static Context    mActivityContext = null;
	/**
	 * Wrapper that holds the Unity content. The first setContentView call builds it, and it is
	 * null before that call and after onDestroy.
	 */
	private RelativeLayout _unityCrystalMainlayout = null;
	
	// Crystal Data
	private PullTabConfiguration _pullTabConfiguration = PullTabConfiguration.Crystal;
	/**
	 * Tab list for the multi-tab pull tab. Only the attachMultiTab* runnables fill it, and
	 * multitabDetails sets it back to null.
	 */
	private List<PullTabConfiguration> _multitabs = null;
	/**
	 * Leaderboard id for the next UI; it may be null. setupUi and multitabDetails clear it, but
	 * pulltabDetails does not.
	 */
	private String _optionalLeaderboardId = null;
	/**
	 * Edge the next pull tab or multi-tab slides in from. It starts at Bottom and keeps whatever
	 * value was last written.
	 */
	private PullTabEdge _fromEdge = PullTabEdge.Bottom;
	/**
	 * Pending main UI tab. Null means nothing is pending, and then setupUi writes nothing; setupUi
	 * resets it to null after handing it out.
	 */
	private MainUiTabConfiguration _mainUiTabConfiguration = null;

	// Most recently created instance, cleared on destroy
	private static CrystalUnityBase _instance = null;
	/**
	 * Returns a one-element array holding the current instance, or an empty array when there is
	 * none, that is before the first onCreate or after the current instance is destroyed.
	 */
	public static CrystalUnityBase[] instance(){
		if(_instance != null){
			return new CrystalUnityBase[]{_instance};
		}
		return new CrystalUnityBase[]{};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        // Assigned before super.onCreate, so instance() already returns this activity during
        // anything the superclass runs from onCreate.
        _instance = this;
        
		super.onCreate(savedInstanceState);
		
		if(mAppContext == null)  {
			mAppContext = this.getApplicationContext();
		}
		mActivityContext = this;		
		mAppWnd = this.getWindow();
		
		try{
			// _unityCrystalMainlayout is non-null here only if setContentView ran during
			// super.onCreate. Otherwise null is registered, and setContentView registers the
			// layout itself once it builds it. Failures are logged and not rethrown, so the rest
			// of onCreate still runs.
			CrystalSession.setActiveLayout( _unityCrystalMainlayout);	    	    	
	        PrivateSession.sharedInstance().setCurrentActivity(this);
	        PrivateSession.sharedInstance().setContext(this);
		}catch (Exception e) {
			if(DLog.isErrorLoggingEnabled()){
			DLog.error("CrystalBaseActivity", e.getLocalizedMessage(), e);
			}
		}
		
		// Hands the saved bundle to the shared proxy after both sessions point at this activity.
		// The activity is passed twice: once as the Activity and once as the
		// IAttachableUserInterfaceDelegate.
		_restoreUiProxy.onActivityCreate(this, savedInstanceState, this);
		// Uses Unity's UnitySendMessage to call OnCreateMessage on the game object named "Main
		// Camera" with a fixed text, telling the Unity scene that onCreate has finished.
		UnityPlayer.UnitySendMessage( "Main Camera", "OnCreateMessage", "Unity communication seems fine");
	}
	
	
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
       
        // The layout is dropped so a stale view is not reused. The statics are released only when
        // they still hold this activity, so a newer instance keeps them.
        _unityCrystalMainlayout = null;
        if (_instance == this) {
            _instance = null;
            mActivityContext = null;
            mAppWnd = null;
        }
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// The shared proxy is told of the pause only after the superclass has handled it.
    	_restoreUiProxy.onActivityPause();
    }
    

    @Override
    public void onResume()
    {
		super.onResume();
		
        // The launch intent is checked on every resume, but the setIntent(null) below means it is
        // handled only once. On later resumes getIntent() returns null and this block is skipped.
        Intent intent = getIntent();     
    	if(intent != null){
    		// CrystalSession reads the intent before shouldLaunchChallenges is checked. When that
    		// check is true, the global navigation UI is attached directly rather than posted,
    		// because onResume already runs on the UI thread.
    		CrystalSession.appStartedWithIntent(intent);
    		if(CrystalSession.shouldLaunchChallenges()){
    			_mainUiTabConfiguration = MainUiTabConfiguration.Challenges;
    			_restoreUiProxy.attachUi( CrystalUserInterfaceType.GlobalNavigationActivity);    			
    		}
    	}
    	setIntent(null);
		
    	// Registration repeats on each resume so both sessions point at this activity again when
    	// it returns to the foreground; failures are logged as in onCreate.
    	try{
	        CrystalSession.setActiveLayout( _unityCrystalMainlayout);
	        PrivateSession.sharedInstance().setCurrentActivity(this);
        	PrivateSession.sharedInstance().setContext(this);
    	}catch (Exception e) {
    		if(DLog.isErrorLoggingEnabled()){
    			DLog.error("CrystalBaseActivity", e.getLocalizedMessage(), e);
    		}
    	}
    }
    
    @Override
	public void onSaveInstanceState(Bundle b){
    	// Only the proxy's state goes into the bundle, and onCreate gives the same bundle back to
    	// the proxy through onActivityCreate.
    	if (_restoreUiProxy != null)
    		_restoreUiProxy.saveStateToBundle(b);
    }
    

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forward the activity result to the current restorable UI
		if(_restoreUiProxy.restorableUi() != null){
			// Results are forwarded only while the proxy holds a restorable UI, which
			// setRestorable supplies; otherwise they are dropped.
			_restoreUiProxy.onActivityResult(requestCode, resultCode, data);
		}
	}


	@Override
	public void setContentView(View view)
	{
		if(DLog.isInfoLoggingEnabled()){
			DLog.info("CrystalUnityBase","Setting Content View");	
		}
		// The first call installs a RelativeLayout as the real content view and registers it as
		// the active layout; later calls reuse it.
		if(_unityCrystalMainlayout == null) {
			_unityCrystalMainlayout = new RelativeLayout(this);// Create our own layout
            super.setContentView(_unityCrystalMainlayout);
            CrystalSession.setActiveLayout(_unityCrystalMainlayout);
		}
	
		// FILL_PARENT makes the given view cover the whole wrapper in both directions.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);		  
       // removeAllViews drops every child of the wrapper, including views other code added to it,
       // so each call leaves exactly the one given view. For example, if the player view was set
       // first, a later setContentView(v) replaces the player view with v.
       _unityCrystalMainlayout.removeAllViews();
	   _unityCrystalMainlayout.addView(view, params);
	}
		
	/**
	 * Every public attach and activate method below follows this shape. The work is posted to the
	 * active layout with View.post, so the body runs later on the UI thread and the method can be
	 * called from any thread. PrivateSession must already have an active layout when the call is
	 * made. The pending field is written just before attachUi, so the detail callbacks return the
	 * new value from then on.
	 */
	public void activateCrystalUI(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					// Crystal selects the default main tab. The other activate methods differ only
					// in the MainUiTabConfiguration they store here.
					_mainUiTabConfiguration = MainUiTabConfiguration.Crystal;
	    			_restoreUiProxy.attachUi( CrystalUserInterfaceType.GlobalNavigationActivity);    			
				}
			});		
	}
	
	public void activateCrystalUIAtLeaderboards(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_mainUiTabConfiguration = MainUiTabConfiguration.Leaderboards;
	    			_restoreUiProxy.attachUi( CrystalUserInterfaceType.GlobalNavigationActivity);    			
				}
			});		
	}
	
	public void activateCrystalUIAtGifting(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_mainUiTabConfiguration = MainUiTabConfiguration.Gifting;
	    			_restoreUiProxy.attachUi( CrystalUserInterfaceType.GlobalNavigationActivity);    			
				}
			});		
	}

	
	public void activateCrystalUIAtOfferWall(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					
				}
			});		
	}
	
	/**
	 * Stores the same configuration that onResume sets when CrystalSession asks for challenges.
	 * Here it comes from an explicit call and is posted instead of run at once.
	 */
	public void activateCrystalUIAtChallenges()	{
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_mainUiTabConfiguration = MainUiTabConfiguration.Challenges;
	    			_restoreUiProxy.attachUi( CrystalUserInterfaceType.GlobalNavigationActivity);    			
				}
			});		
		
	}

	
	public void activateCrystalUIAtAchievements(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_mainUiTabConfiguration = MainUiTabConfiguration.Achievements;
	    			_restoreUiProxy.attachUi( CrystalUserInterfaceType.GlobalNavigationActivity);    			
				}
			});			
	}
	
	public void activateCrystalUIAtVirtualCurrencies(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_mainUiTabConfiguration = MainUiTabConfiguration.VirtualCurrencies;
	    			_restoreUiProxy.attachUi( CrystalUserInterfaceType.GlobalNavigationActivity);    			
				}
			});		
	}	
	

	public void activateCrystalUIAtVirtualGoods(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_mainUiTabConfiguration = MainUiTabConfiguration.VirtualGoods;
	    			_restoreUiProxy.attachUi( CrystalUserInterfaceType.GlobalNavigationActivity);    			
				}
			});		
	}	
	
	public void activateCrystalUIAtProfile(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_mainUiTabConfiguration = MainUiTabConfiguration.Profile;
	    			_restoreUiProxy.attachUi( CrystalUserInterfaceType.GlobalNavigationActivity);    			
				}
			});		
	}
	
	/**
	 * Captured as final so the posted runnable can read it later. The id is stored together with
	 * LeaderboardsWithId, and setupUi passes it on only for that configuration.
	 */
	public void activateCrystalUIAtLeaderboardWithId(final String leaderboardId){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_optionalLeaderboardId = leaderboardId;
					_mainUiTabConfiguration = MainUiTabConfiguration.LeaderboardsWithId;
	    			_restoreUiProxy.attachUi( CrystalUserInterfaceType.GlobalNavigationActivity);    			
				}
			});		
	}

	/**
	 * Each pull tab attacher stores a tab configuration and an edge, then attaches a PullTab. The
	 * four edge variants of each configuration differ only in the PullTabEdge they store. None of
	 * these touches _optionalLeaderboardId, so pulltabDetails reports whatever id is still there.
	 */
	public void attachFriendsTabFromLeft(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.Freinds;
					_fromEdge = PullTabEdge.Left;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});					
	}
	
	public void attachFriendsTabFromRight(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.Freinds;
					_fromEdge = PullTabEdge.Right;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});					
	}


	public void attachFriendsPullTabFromTop(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.Freinds;
					_fromEdge = PullTabEdge.Top;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});							
	}

	public void attachFriendsPullTabFromBottom(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.Freinds;
					_fromEdge = PullTabEdge.Bottom;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});							
	}

	
	public void attachFindFriendsTabFromLeft(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.FindFreinds;
					_fromEdge = PullTabEdge.Left;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});					
	}

	public void attachFindFriendsTabFromRight(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.FindFreinds;
					_fromEdge = PullTabEdge.Right;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});					
	}

	
	public void attachFindFriendsPullTabFromTop(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.FindFreinds;
					_fromEdge = PullTabEdge.Top;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});							
	}

	public void attachFindFriendsPullTabFromBottom(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.FindFreinds;
					_fromEdge = PullTabEdge.Bottom;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});							
	}

	public void attachGiftingPullTabFromBottom(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.Gifting;
					_fromEdge = PullTabEdge.Bottom;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});							
	}

	public void attachGiftingPullTabFromTop(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.Gifting;
					_fromEdge = PullTabEdge.Top;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});							
	}
	
	public void attachGiftingPullTabFromLeft(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.Gifting;
					_fromEdge = PullTabEdge.Left;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});							
	}

	public void attachGiftingPullTabFromRight(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.Gifting;
					_fromEdge = PullTabEdge.Right;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});							
	}

	
	/**
	 * GiftsAndMarketing variants follow the same configuration, edge and attach sequence as the
	 * friends attachers above.
	 */
	public void attachGiftsAndMarketTabFromLeft(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.GiftsAndMarketing;
					_fromEdge = PullTabEdge.Left;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});							
	}

	public void attachGiftsAndMarketTabFromRight(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.GiftsAndMarketing;
					_fromEdge = PullTabEdge.Right;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});							
	}

	public void attachGiftsAndMarketPullTabFromTop(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.GiftsAndMarketing;
					_fromEdge = PullTabEdge.Top;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});							
	}

	public void attachGiftsAndMarketPullTabFromBottom(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.GiftsAndMarketing;
					_fromEdge = PullTabEdge.Bottom;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});							
	}
	
	/**
	 * VirtualCurrency pull tab, one of four edge variants that share everything except the stored
	 * edge.
	 */
	public void attachVirtualCurrencyTabFromLeft(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.VirtualCurrency;
					_fromEdge = PullTabEdge.Left;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});							
	}

	
	
	public void attachVirtualCurrencyTabFromRight(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.VirtualCurrency;
					_fromEdge = PullTabEdge.Right;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});							
	}


	
	public void attachVirtualCurrencyPullTabFromTop(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.VirtualCurrency;
					_fromEdge = PullTabEdge.Top;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});							
	}

	
	public void attachVirtualCurrencyPullTabFromBottom(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.VirtualCurrency;
					_fromEdge = PullTabEdge.Bottom;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});							
	}

	
	/**
	 * VirtualGoods pull tab, which is separate from the VirtualGoods main UI tab that
	 * activateCrystalUIAtVirtualGoods opens through GlobalNavigationActivity.
	 */
	public void attachVirtualGoodsTabFromLeft(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.VirtualGoods;
					_fromEdge = PullTabEdge.Left;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});							
	}

	
	
	public void attachVirtualGoodsTabFromRight(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.VirtualGoods;
					_fromEdge = PullTabEdge.Right;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});							
	}


	
	public void attachVirtualGoodsPullTabFromTop(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.VirtualGoods;
					_fromEdge = PullTabEdge.Top;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});							
	}
	
	
	public void attachVirtualGoodsPullTabFromBottom(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.VirtualGoods;
					_fromEdge = PullTabEdge.Bottom;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});							
	}
	
	/**
	 * News pull tab; only this group and the leaderboard, profile, switch user and settings groups
	 * are reachable from the News, Profile and other constants shown.
	 */
	public void attachNewsPullTabFromLeft(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.News;
					_fromEdge = PullTabEdge.Left;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});										
	}
	
	public void attachNewsPullTabFromRight(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.News;
					_fromEdge = PullTabEdge.Right;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});										
	}

	
	public void attachNewsPullTabFromTop(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.News;
					_fromEdge = PullTabEdge.Top;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});										
	}
	
	public void attachNewsPullTabFromBottom(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.News;
					_fromEdge = PullTabEdge.Bottom;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});										
	}
	
	
	/**
	 * Challenges pull tab, distinct from activateCrystalUIAtChallenges, which stores a main UI tab
	 * and attaches GlobalNavigationActivity instead of a PullTab.
	 */
	public void attachChallengesTabFromLeft(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.Challenges;
					_fromEdge = PullTabEdge.Left;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});										
	}
	
	
	public void attachChallengesTabFromRight(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.Challenges;
					_fromEdge = PullTabEdge.Right;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});										
	}

	
	public void attachChallengesPullTabFromTop(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.Challenges;
					_fromEdge = PullTabEdge.Top;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});										
	}

	
	
	public void attachChallengesPullTabFromBottom(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.Challenges;
					_fromEdge = PullTabEdge.Bottom;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});										
	}
	
	
	/**
	 * Leaderboard pull tabs also store the optional id, which may be null. pulltabDetails reports
	 * it without clearing it, so it stays until setupUi, multitabDetails or another leaderboard or
	 * multi-tab call replaces it.
	 */
	public void attachLeaderboardsPullTabFromLeft(final String optionalLeaderboardId){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_optionalLeaderboardId = optionalLeaderboardId;
					_pullTabConfiguration = PullTabConfiguration.Leaderboards;
					_fromEdge = PullTabEdge.Left;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});										
	}
	
	public void attachLeaderboardsPullTabFromRight(final String optionalLeaderboardId){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_optionalLeaderboardId = optionalLeaderboardId;
					_pullTabConfiguration = PullTabConfiguration.Leaderboards;
					_fromEdge = PullTabEdge.Right;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});										
	}


	public void attachLeaderboardsPullTabFromTop(final String optionalLeaderboardId){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_optionalLeaderboardId = optionalLeaderboardId;
					_pullTabConfiguration = PullTabConfiguration.Leaderboards;
					_fromEdge = PullTabEdge.Top;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});										
	}
	
	
	public void attachLeaderboardsPullTabFromBottom(final String optionalLeaderboardId){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_optionalLeaderboardId = optionalLeaderboardId;
					_pullTabConfiguration = PullTabConfiguration.Leaderboards;
					_fromEdge = PullTabEdge.Bottom;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});										
	}
	


	/**
	 * Protected, unlike the single pull tab attachers. The string list is converted only when the
	 * runnable runs, so the caller must not change it before then. The converted list replaces
	 * _multitabs and a PullTabMultiTab is attached, while _pullTabConfiguration is left as it was.
	 */
	protected void attachMultiTabFromBottom(final List<String> multitabs, final String leaderboardId) {
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_optionalLeaderboardId = leaderboardId;
					_multitabs = PullTabConfiguration.stringListToConfigurationList(multitabs);
					_fromEdge = PullTabEdge.Bottom;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTabMultiTab);
				}
			});										
	}


	protected void attachMultiTabFromLeft(final List<String> multitabs, final String leaderboardId) {
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_optionalLeaderboardId = leaderboardId;
					_multitabs = PullTabConfiguration.stringListToConfigurationList(multitabs);
					_fromEdge = PullTabEdge.Left;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTabMultiTab);
				}
			});										
	}

	protected void attachMultiTabFromTop(final List<String> multitabs, final String leaderboardId) {
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_optionalLeaderboardId = leaderboardId;
					_multitabs = PullTabConfiguration.stringListToConfigurationList(multitabs);
					_fromEdge = PullTabEdge.Top;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTabMultiTab);
				}
			});										
	}

	protected void attachMultiTabFromRight(final List<String> multitabs, final String leaderboardId) {
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_optionalLeaderboardId = leaderboardId;
					_multitabs = PullTabConfiguration.stringListToConfigurationList(multitabs);
					_fromEdge = PullTabEdge.Right;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTabMultiTab);
				}
			});										
	}
	
	/**
	 * Profile pull tab variants; only the Bottom one below adds logging.
	 */
	public void attachProfilePullTabFromLeft(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.Profile;
					_fromEdge = PullTabEdge.Left;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});											
	}
	
	public void attachProfilePullTabFromRight(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.Profile;
					_fromEdge = PullTabEdge.Right;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});											
	}
	
	public void attachProfilePullTabFromTop(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.Profile;
					_fromEdge = PullTabEdge.Top;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});											
	}
	
	/**
	 * Logs both when the work is queued and when the runnable runs, so the log shows whether the
	 * posted work ever executed.
	 */
	public void attachProfilePullTabFromBottom(){
		if(DLog.isInfoLoggingEnabled()){
			DLog.info("CrystalUnityBase", "Adding profile pull tab to run loop");	
		}
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					if(DLog.isInfoLoggingEnabled()){
						DLog.info("CrystalUnityBase", "Running profile pull tab");	
					}
					_pullTabConfiguration = PullTabConfiguration.Profile;
					_fromEdge = PullTabEdge.Bottom;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});											
	}
	
	/**
	 * SwitchUser pull tab, stored and attached the same way as the other single pull tabs.
	 */
	public void attachSwitchUserTabFromLeft(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.SwitchUser;
					_fromEdge = PullTabEdge.Left;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});												
	}
	
	public void attachSwitchUserTabFromRight(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.SwitchUser;
					_fromEdge = PullTabEdge.Right;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});												
	}
	
	public void attachSwitchUserPullTabFromTop(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.SwitchUser;
					_fromEdge = PullTabEdge.Top;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});												
	}
	
	public void attachSwitchUserPullTabFromBottom(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.SwitchUser;
					_fromEdge = PullTabEdge.Bottom;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});												
	}
		
	/**
	 * Settings pull tab variants, the last group of single pull tab attachers.
	 */
	public void attachSettingsTabFromLeft(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.Settings;
					_fromEdge = PullTabEdge.Left;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});												
	}
	
	public void attachSettingsTabFromRight(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.Settings;
					_fromEdge = PullTabEdge.Right;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});												
	}
	
	public void attachSettingsPullTabFromTop(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.Settings;
					_fromEdge = PullTabEdge.Top;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});												
	}
	
	public void attachSettingsPullTabFromBottom(){
		PrivateSession.sharedInstance().activeLayout().post(new Runnable(){
				@Override
				public void run(){
					_pullTabConfiguration = PullTabConfiguration.Settings;
					_fromEdge = PullTabEdge.Bottom;
					_restoreUiProxy.attachUi( CrystalUserInterfaceType.PullTab);
				}
			});												
	}
	
	// Crystal Callbacks
	@Override
	public Activity activity() {
		return CrystalUnityBase.this;
	}

	@Override
	public CrystalUserInterfaceType autoAttachUi() {
		// Always reports None as the auto-attach type.
		return CrystalUserInterfaceType.None;
	}

	@Override
	public void globalNavigationActivityDetails(
			Reference<MainUiTabConfiguration> mainUiTabConfiguration,
			Reference<String> leaderboardId,
			Reference<String> category) {
		// This callback and padtabDetails both read the same pending state through setupUi, so
		// whichever runs first receives it and the second finds nothing to write.
		setupUi(mainUiTabConfiguration, leaderboardId, category);
	}

	@Override
	public void padtabDetails(
			Reference<MainUiTabConfiguration> mainUiTabConfiguration,
			Reference<String> leaderboardId, Reference<String> category) {
		setupUi(mainUiTabConfiguration, leaderboardId, category);
	}
	/**
	 * Hands out the pending main UI tab configuration (and leaderboard id when
	 * opening a specific leaderboard), then clears the pending state.
	 */
	private void setupUi(Reference<MainUiTabConfiguration> mainUiTabId, Reference<String> optionalLeaderboardId,
			Reference<String> optionalLeaderboardIdout) {
		// Worked example: after activateCrystalUIAtLeaderboardWithId("lb1") runs, the first
		// reference receives LeaderboardsWithId and the third receives "lb1". For any other
		// configuration the third reference is not written, and this method never writes the
		// second reference.
		if(_mainUiTabConfiguration != null){
			mainUiTabId.setData( _mainUiTabConfiguration);
			
			if(_mainUiTabConfiguration == MainUiTabConfiguration.LeaderboardsWithId)
				optionalLeaderboardIdout.setData(_optionalLeaderboardId);
			
			_mainUiTabConfiguration = null;
		}
		
		// Cleared even when no configuration was pending, so a call with nothing pending still
		// drops an id left by a leaderboard pull tab.
		_optionalLeaderboardId = null;
	}

	@Override
	public void multitabDetails(
			Reference<PullTabEdge> pullTabEdgeOut,
			List<com.velteno.crystal.ui.PullTabConfiguration> multitabsout,
			Reference<String> optionalLeaderboardIdout) {
		// Appends to the caller's list without clearing it first. _multitabs is null until an
		// attachMultiTab* runnable fills it and null again after this method, so a call with no
		// such attach in between throws NullPointerException on size().
		for(int idx = 0; idx < _multitabs.size(); idx++)
			multitabsout.add(_multitabs.get(idx));
		
		optionalLeaderboardIdout.setData(_optionalLeaderboardId);
		pullTabEdgeOut.setData(_fromEdge);
		
		// Clearing both fields means each multi-tab attach hands its tab list and id out only
		// once.
		_multitabs = null;
		_optionalLeaderboardId = null;
	}


	@Override
	public void pulltabDetails(
			Reference<PullTabEdge> fromEdgeout,
			Reference<com.velteno.crystal.ui.PullTabConfiguration> tabConfigOut,
			Reference<String> optionalLeaderboardIdout) {
				
		// Both fields start non-null and are only ever assigned enum constants, so the toString
		// calls cannot hit null.
		if(DLog.isInfoLoggingEnabled()){
			DLog.info("CrystalUnityBase", "Attaching pulltab from " + _fromEdge.toString() + ", tabConfiguration " + _pullTabConfiguration.toString());		
		}
		// Unlike the other two detail callbacks, this one clears nothing, so a repeated call
		// reports the same edge, configuration and id.
		fromEdgeout.setData(_fromEdge);
		tabConfigOut.setData(_pullTabConfiguration);
		optionalLeaderboardIdout.setData(_optionalLeaderboardId);
	}
	
	/**
	 * These static getters return whatever the most recent onCreate stored, or null before the
	 * first one; the activity context and window are null again once that activity is destroyed.
	 */
	public static Context activityContext()  {
        return mActivityContext;
    }
	
	public static Context appContext()  {
        return mAppContext;
    }
	
	public static Window appWindow(){
		return mAppWnd;
	}

	/* (non-Javadoc)
	 * @see com.velteno.crystal.IAttachableUserInterfaceDelegate#setRestorable(com.velteno.crystal.ui.restorable.IRestorableUi)
	 */
	@Override
	public void setRestorable(IRestorableUi restorableUi){
		// The UI stored here is what onActivityResult checks through restorableUi() before it
		// forwards a result.
		_restoreUiProxy.setUi(restorableUi);
	}
}
