/*
 * Shows a themed tab strip that slides in from one screen edge and opens into a table of
 * server-driven content. PullTab is a thin IRestorableUi facade, and almost every call goes to
 * PullTabInner, the RelativeLayout that holds the tab strip, the overlay, the content table and a
 * NavigationController. Moves between Offscreen, Bottom, Middle and Top are animated translations;
 * after each one the new position is stored as layout margins in the parent view. In Middle state
 * a Timer cycles the table rows as a banner, and fetch-manager notifications refresh the tab strip
 * from the global navigation description. The expected order is: build (or restore from a Bundle),
 * attachToView, then changeState or button presses, and finally detachFromView, which cleans up
 * and drops the inner view.
 */
package com.velteno.crystal.ui.viewgroups.pullTab;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.velteno.crystal.utils.ServerUtils;
import com.velteno.crystal.INavigationControllerDelegate;
import com.velteno.crystal.NavigationController;
import com.velteno.crystal.NavigationState;
import com.velteno.crystal.PrivateSession;
import com.velteno.crystal.form.FormModel;
import com.velteno.crystal.http.FetchManagerResourceStatus;
import com.velteno.crystal.serverdata.AbstractServerData;
import com.velteno.crystal.serverdata.FetchPriority;
import com.velteno.crystal.serverdata.UIDescription;
import com.velteno.crystal.serverdata.UIElement;
import com.velteno.crystal.ui.PullTabConfiguration;
import com.velteno.crystal.ui.restorable.IRestorableUi;
import com.velteno.crystal.ui.skinning.SkinnedView;
import com.velteno.crystal.ui.theming.FrameItem;
import com.velteno.crystal.ui.theming.PulltabFrameData;
import com.velteno.crystal.ui.theming.PulltabFrameData.DeviceType;
import com.velteno.crystal.ui.theming.PulltabFrameData.PullTabEdge;
import com.velteno.crystal.ui.theming.ThemeDescription;
import com.velteno.crystal.ui.theming.ThemeDescriptionItem;
import com.velteno.crystal.ui.theming.Theming;
import com.velteno.crystal.ui.theming.TouchableThemeDescriptionItem;
import com.velteno.crystal.ui.theming.interfaces.ISkinnedViewDelegate;
import com.velteno.crystal.ui.viewgroups.GenericTableLayout;
import com.velteno.crystal.ui.viewgroups.ModalView;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.HardwareUtils;
import com.velteno.crystal.utils.IOSUtils;
import com.velteno.crystal.utils.NotificationUtils;
import com.velteno.crystal.utils.Size;
import com.velteno.crystal.utils.StringUtils;
import com.velteno.crystal.views.BusyView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public handle for one pull tab; the real view and its state live in _inner, and
 * saveStateToBundle writes exactly the keys that restoreStateFromBundle reads back.
 */
public class PullTab implements IRestorableUi {
	
	/**
	 * Log tag used by every DLog call in PullTabInner.
	 */
	private static final String TAG = "PullTab";
	
	/**
	 * Gives an instance with no inner view, for the restore path; restoreStateFromBundle must run
	 * before any method that reads _inner directly.
	 */
	public static PullTab PullTabToBeInitialisedByBundle() {
		return new PullTab();
	}
	
	/**
	 * Null until a constructor or restoreStateFromBundle builds the view, and set back to null by
	 * detachFromView.
	 */
	private PullTabInner _inner = null;
	
	private PullTab() {
		
	}
	/**
	 * 
	 * @param context
	 * @param pullTabEdge
	 * @param parentView
	 * @param tabName
	 * @param activity
	 * @throws IOException
	 * @throws JSONException
	 * pulltab depends on Theming, so if you don´t explicitly initiate the theming
	 * first you can´t use the pulltab
	 */
	public PullTab(Context context, PullTabEdge pullTabEdge, RelativeLayout parentView, String tabName, Activity activity)
			throws IOException, JSONException {
		// Opens to Top by default and sets no leaderboard id.
		_inner = new PullTabInner(context, pullTabEdge, parentView, tabName, activity, PullTabState.Top);
	}
	
	/**
	 * 
	 * @param context
	 * @param pullTabEdge
	 * @param parentView
	 * @param tabName
	 * @param activity
	 * @param state
	 * @param optionalLeaderboardId An ID to use for a leaderboard inside the pulltab
	 * @throws IOException
	 * @throws JSONException
	 * pulltab depends on Theming, so if you don´t explicitly initiate the theming
	 * first you can´t use the pulltab
	 */
	public PullTab(Context context, PullTabEdge pullTabEdge, RelativeLayout parentView, String tabName,
			Activity activity, PullTabState state, String optionalLeaderboardId) throws IOException, JSONException {
		// The state given here is the expanded state used when the tab opens; the inner
		// constructor rejects anything but Middle or Top.
		_inner = new PullTabInner(context, pullTabEdge, parentView, tabName, activity, state);
		// Set after construction; willPushView reads it only when a push happens.
		_inner.setOptionalLeaderboardId(optionalLeaderboardId);
	}
	
	public PullTab(Context context, PullTabEdge pullTabEdge, RelativeLayout parentView, List<String> tabTypes,
							Activity activity,
							PullTabState state, String optionalLeaderboardId) throws IOException, JSONException {
		// fill the tabs of the "crystal_<n>tab" skin with the requested tab types
		int len = tabTypes.size();
		// The skin id depends on the tab count and orientation, e.g. three types in portrait on an
		// edge named E give "pulltab/E/crystal_3tab_portrait".
		String orientation = (HardwareUtils.isPortrait(context) ? "portrait" : "landscape");
		String skinName = "crystal_" + len + "tab";
		String orientedSkinName = skinName + "_" + orientation;
		String tabid = "pulltab/" + pullTabEdge.toString() + "/" + orientedSkinName;
		int i = 0;
		ThemeDescription description = Theming.instance().getSkinDescription(tabid);
		// Each Tab item of the skin, in order, takes the next requested type, so tabTypes must not
		// be empty if the skin has any Tab item; the loop stops early once every type is used.
		for (TouchableThemeDescriptionItem td : description.touchableItems()) {
			if (td.touchableType() == TouchableThemeDescriptionItem.TouchableThemeDescriptionItemType.Tab) {
				String type = tabTypes.get(i);
				String baseImage = baseImageForTab(type);
				String cuid = tabIdtoCuid(type);
				// The href comes from tabIdtoCuid, e.g. type "news" gives "inbox.cuid".
				td.baseItem().set("href", cuid);
				// The image path comes from baseImageForTab, e.g. "findfriends" on edge E gives
				// images/pulltab_E/tab_find_friends.png, plus the _expand and _contract variants
				// below.
				String imagePath = "images/pulltab_" + pullTabEdge + "/tab_" + baseImage;
				td.baseItem().set("image", imagePath + ".png");
				td.baseItem().set("contractimage", imagePath + "_expand.png");
				td.baseItem().set("expandimage", imagePath + "_contract.png");
				// The item id is the type plus "tab", e.g. "settingstab".
				String id = type+"tab";
				td.baseItem().set("id", id);
				i++;
				if (i >= tabTypes.size()) break;
			}
		}
		// The inner view is given the unoriented skin name; tabIdToSkinName adds the orientation
		// suffix again, which yields the same skin id edited above.
		_inner = new PullTabInner(context, pullTabEdge, parentView, skinName, activity, state);
		_inner.setOptionalLeaderboardId(optionalLeaderboardId);
	}
	
	/**
	 * Only findfriends, giftsandmarketing and switchuser change; every other type, including
	 * facebook, twitter and settings, is returned unchanged as the image base name.
	 */
	private String baseImageForTab(String type) {
		String retval = type;
		if (type.compareTo("findfriends") == 0) {
			retval = "find_friends";
		} else if (type.compareTo("facebook") == 0) {
			retval = "facebook";
		} else if (type.compareTo("twitter") == 0) {
			retval = "twitter";
		} else if (type.compareTo("giftsandmarketing") == 0) {
			retval = "gifting";
		} else if (type.compareTo("settings") == 0) {
			retval = "settings";
		} else if (type.compareTo("switchuser") == 0) {
			retval = "switch_user";
		}
		return retval;
	}
	
	/**
	 * Unknown types fall through to type + ".cuid", e.g. "foo" gives "foo.cuid"; "switchuser" is
	 * the one case that maps to a name without the .cuid suffix.
	 */
	private String tabIdtoCuid(String type) {
		String retval = type + ".cuid"; // default case
		if (type.compareTo("leaderboards") == 0) {
			retval = "leaderboard.cuid";
		} else if (type.compareTo("news") == 0) {
			retval = "inbox.cuid";
		} else if (type.compareTo("gifting") == 0) {
			retval = "promotional_gifts.cuid";
		} else if (type.compareTo("virtualgoods") == 0) {
			retval = "virtual_goods_store.cuid";
		} else if (type.compareTo("virtualcurrencies") == 0) {
			retval = "virtual_currencies.cuid";
		} else if (type.compareTo("findfriends") == 0) {
			retval = "find_friends.cuid";
		} else if (type.compareTo("facebook") == 0) {
			retval = "facebook_settings.cuid";
		} else if (type.compareTo("twitter") == 0) {
			retval = "twitter_settings.cuid";
		} else if (type.compareTo("giftsandmarketing") == 0) {
			retval = "gifts_and_market.cuid";
		} else if (type.compareTo("settings") == 0) {
			retval = "account_settings.cuid";
		} else if (type.compareTo("switchuser") == 0) {
			retval = "logout";
		} else if (type.compareTo("offerwall") == 0) {
			retval = "offerwall.cuid";
		}
		return retval;
	}
	
	// IRestorableUi impl
	
	/**
	 * attaches the pulltab to the PrivateSession active layout
	 * 
	 */
	@Override
	public void attachToView() {
		// Attaches without asking the navigation controller to change state when it pushes a saved
		// page.
		_inner.attachPulltab();
	}
	
	/**
	 * end user can choose to initialize view manually and then
	 * attachToView is called as well
	 * @param animated
	 */
	public void attachToView(boolean animated) {
		// The flag is passed on to pushPullTabViewInTab, and it only matters when the tab is
		// already in an expanded state.
		_inner.attachPulltab(animated);
	}
	
	/**
	 * state can be changed programatically
	 * @param state
	 */
	public void changeState(PullTabState state) {
		_inner.changeState(state);
	}

	/**
	 * 
	 * @param closeDependentViews (can be used to stop cascade of deactivation if a view's dependent on the pulltab are hosted inside this instance)
	 * fires no delegate calls
	 */
	@Override
	public void detachFromView(boolean closeDependentViews) {
		// The order is: stop timers and clean children, unhook from the parent, then drop the
		// reference. A second call finds _inner null and skips straight to the dependent-view
		// check.
		if (_inner != null) {
			_inner.cleanup();
			_inner.parentView().removeView(_inner);
			_inner = null;
		}
		
		// Runs even when there was no inner view, so dependent Crystal UI is still deactivated.
		if (closeDependentViews) {
			PrivateSession.sharedInstance().deactivateCrystalUi();
		}
	}
	
	
	public PullTabState expandedState() {
		// The state the tab opens to (Middle or Top); it is set once at construction.
		return _inner._expandedState;
	}
			
	// accessors
	public View inner() {
		return this._inner;
	}
	
	/**
	 * edge that the pulltab is restricted to
	 * @return
	 */
	public PullTabEdge fromEdge() {
		// Read from the inner view, so it needs an attached or restored instance.
		return this._inner.fromEdge();
	}
	
	@Override
	public NavigationController navigationController() {
		// After a restore, this is the controller rebuilt from the saved NavigationState.
		return _inner._navController;
	}
	
	/**
	 * Needs the active layout set in PrivateSession; if the view cannot be rebuilt, _inner stays
	 * null and nothing is restored.
	 */
	@Override
	public void restoreStateFromBundle(Bundle savedInstanceState) {
		// default layout must have been set
		PullTabEdge tabEdge = (PullTabEdge) savedInstanceState.getSerializable("fromedge");
		// These keys and their types must match the ones written by saveStateToBundle.
		PullTabState expandedState = (PullTabState) savedInstanceState.getSerializable("expandedstate");
		String tabId = savedInstanceState.getString("tabid");
		
		try {
			// Rebuilt against the session's current context, active layout and activity. The tab
			// id is the name originally passed to the inner constructor, which for the list
			// constructor is the "crystal_<n>tab" skin name.
			_inner = new PullTabInner(PrivateSession.sharedInstance().context(), tabEdge, PrivateSession.sharedInstance().activeLayout(), tabId, PrivateSession.sharedInstance().currentActivity(), expandedState);			
		} catch (IOException e) {
			e.printStackTrace();
			// If rebuilding fails, _inner stays null; wantsToSaveState then returns false and
			// nothing further is restored.
			return;
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// Restored before attaching so that Middle positioning and the banner scroll resume on the
		// saved row.
		_inner._currentDisplayedTableCellIndex = savedInstanceState.getInt("currentrow");
		NavigationState restorableControllerState = (NavigationState) savedInstanceState.getSerializable("navigationcontroller");
		// Replaces the controller made by the constructor, and it must happen before attachPulltab
		// so that attaching sees the restored history.
		NavigationController restorableController = new NavigationController(_inner, restorableControllerState);
		_inner._navController = restorableController;
		// _state is still Bottom from the field default here, so attaching places the tab closed
		// and only the news tab loads content at this point.
		_inner.attachPulltab();
		
		// a lot of the logic to decide whether to reload a tab is in here
		PullTabState uiState = (PullTabState) savedInstanceState.getSerializable("uistate");
		// A saved Top state reopens the last history item, taken off the stack as the push puts it
		// back, and then runs changeState so the position and delegate update as on a button press.
		if (uiState == PullTabState.Top) {
			// Saved states other than Top leave the tab at the closed position where attachPulltab
			// placed it.
			String lastCuid = _inner._navController.popHistoryItem();
			_inner._state = PullTabState.Top;
			_inner._navController.pushPullTabViewInTab(lastCuid, true);
			
			// this changes the pulltab into Top state, b/c it uses same code path as button press though
			changeState(uiState);
		}
	}
	@Override
	public void saveStateToBundle(Bundle bundle) {
		// Reads _inner without a null check, so callers are expected to consult wantsToSaveState
		// first.
		bundle.putSerializable("navigationcontroller", _inner._navController.currentState());
		bundle.putSerializable("uistate", _inner._state);
		bundle.putSerializable("fromedge", _inner._fromEdge);
		bundle.putSerializable("expandedstate", _inner._expandedState);
		bundle.putSerializable("tabid", _inner._tabId);
		bundle.putInt("currentrow", _inner._currentDisplayedTableCellIndex);
	}
	

	
	public void setDelegate(IPullTabDelegate delegate) {
		// The delegate is held weakly by the inner view, so the caller must keep its own reference
		// to it.
		_inner.setDelegate(delegate);
	}
	
	@Override
	public View ui() {
		return _inner;
	}

	@Override
	public boolean wantsToSaveState() {
		// False after detachFromView or a failed restore.
		return (_inner != null);
	}
	
	/*
	 * variables & methods
	 */
	
	public enum PullTabState {
		Offscreen, // when not active
		Bottom, // closed, button showing
		/**
		 * half-open, showing one table row as a rotating banner
		 */
		Middle,
		Top, // fullscreen: use as deadstate for fullscreen view display
	}
	
	/**
	 * The sliding view itself. As the skin delegate it receives tab and button presses and picks
	 * the tab images, and as the navigation delegate it hosts pushed tables, dialogs and the busy
	 * indicator. It is a non-static inner class, so edge lookups go through the enclosing PullTab.
	 */
	public class PullTabInner extends RelativeLayout implements ISkinnedViewDelegate, INavigationControllerDelegate {
		
		/**
		 * Weak so the pull tab never keeps its delegate alive; delegate() returns null once it is
		 * collected.
		 */
		private WeakReference<IPullTabDelegate> _delegateRef = null;
		
		/**
		 * Constrained to Middle or Top by the constructor; changeState() toggles between Bottom
		 * and this state.
		 */
		private PullTabState _expandedState = PullTabState.Top;
		
		private PullTabEdge _fromEdge = PullTabEdge.Bottom;
		
		/**
		 * Weak, so parentView() returns null once the parent is collected; the callers of
		 * parentView() use the result without checking.
		 */
		private WeakReference<RelativeLayout> _parentViewRef = null;
		
		/**
		 * Tab strip skin view, sized to the frame; it receives all touches on the strip.
		 */
		private SkinnedView _tabPlaceHolder = null;
		/**
		 * Current content table set by the navigation controller; it is read under synchronized
		 * (this) because the banner timer thread reads it too. Closing to Bottom removes it.
		 */
		private GenericTableLayout _contentView = null;
		private NavigationController _navController = null;
		
		/**
		 * Non-null exactly while the banner scroll is scheduled; isBannerScrollRunning tests only
		 * this.
		 */
		private Timer _bannerScrollTimer = null;
		
		private ThemeDescription _tabSkin = null;
		
		/**
		 * Current position state; changeState writes it before anything else so that callbacks see
		 * the new value.
		 */
		private PullTabState _state = PullTabState.Bottom;
		
		/**
		 * Full skin id such as "pulltab/E/news_portrait"; the overlay skin id is built by
		 * appending "_overlay".
		 */
		private String _skinName = null;
		
		// for foreground
		private SkinnedView _foreground = null;
		private ThemeDescriptionItem _foregroundDescription = null;
		
		/**
		 * Raw tab name as passed in; comparing it with PullTabConfiguration.News switches on the
		 * news-banner behaviour throughout.
		 */
		private String _tabId = null;
		
		/**
		 * Size, origin and scale factor of the pull tab for this edge and device type; every
		 * position and measurement is derived from it.
		 */
		private FrameItem _frame = null;
		
		/**
		 * Wraps back to 0 when it reaches the table's item count.
		 */
		private int _currentDisplayedTableCellIndex = 0; // row currently shown by the banner scroll
		
		/**
		 * Used as both the initial delay and the period of the banner timer.
		 */
		private final long BANNER_SCROLL_DELAY = 5000; // milliseconds	
	
		private String _optionalLeaderboardId = null;
		
		/**
		 * Created lazily by showBusy and never removed, only hidden.
		 */
		private BusyView _busyView = null;
		
		/**
		 * Steps run in a fixed order: controller first so the current-tab check works, then
		 * validation, then edge and parent, which later position maths reads, then skin, frame
		 * scaling and the tab strip built from both.
		 */
		public PullTabInner(Context context, UIElement extraTab, PullTabEdge pullTabEdge, RelativeLayout parentView, String tabName, Activity activity, PullTabState state) throws IOException, JSONException {
			super(context);
			
			_tabId = tabName;
			_navController = new NavigationController(this);
			
			boolean validState = (state == PullTabState.Top || state == PullTabState.Middle);
			if (!validState) {
				// E.g. passing Bottom throws here, before any view has been built.
				throw new IllegalArgumentException("The expanded state for a pulltab can only be middle or top");
			}
			
			setPullTabEdge(pullTabEdge);
			
			// parent view must be set
			setParentView(parentView);
			
			_expandedState = state;
			
			// determine skin from edge and orientation
			String skinName = tabIdToSkinName(tabName, HardwareUtils.isPortrait(getContext()));
			
			_skinName = "pulltab/" + pullTabEdge.toString() + "/" + skinName;
			Theming theming = Theming.instance(context);
			_tabSkin = theming.getSkinDescription(_skinName);
			
			if (StringUtils.isNullOrEmpty(_navController.currentTab())) {
				// When the controller reports no current tab, the skin's first tab becomes
				// current, so tab lookups by current tab have a key.
				_navController.setCurrentTab(_tabSkin.tabNameAtIndex(0));
			}
			
			DeviceType deviceType = DeviceType.Phone;
			if (HardwareUtils.isTablet(context)) {
				deviceType = DeviceType.Pad;
			}
			
			// get pullTab frame
			_frame = PulltabFrameData.getFrameItem(getContext(), pullTabEdge, deviceType);
			
			// if the frame is taller than the screen, scale the frame
			if (deviceType == DeviceType.Pad) {
				// Tablets always use the frame at its natural size.
				_frame.setScaleFactor(1.0f);
			} else { // make sure pulltab can be shown on screen
				// On phones the frame is scaled only when it is taller than the screen, and the
				// vertical scale factor comes from IOSUtils.scaleY.
				if (_frame.height() > HardwareUtils.screenResolution(context).height()) {
					float scaleFactor = IOSUtils.scaleY(context);
					_frame.setScaleFactor(scaleFactor);
				}
			}
		
			
			// Registers this controller with the session; closeUi unregisters it again by setting
			// null.
			PrivateSession.sharedInstance().setNavController(_navController);
			
			// Passing the frame lets the tab strip measure to exactly the frame size; extraTab is
			// null unless the seven-argument constructor is used directly.
			PulltabSkinnedView pulltabSkinnedView = new PulltabSkinnedView(context, extraTab, _tabSkin, null, false, null, _frame);
			_tabPlaceHolder = pulltabSkinnedView;
			_tabPlaceHolder.setDelegate(this);
			_tabPlaceHolder.setBadgesEnabled(true);
		}
		
		public PullTabInner(Context context, PullTabEdge pullTabEdge, RelativeLayout parentView, String tabName, Activity activity, PullTabState state) throws IOException, JSONException {
			// Convenience form with no extra tab element.
			this(context, null, pullTabEdge, parentView, tabName, activity, state);
		}
		
		/**
		 * Any failure while loading the overlay is only logged, and the tab attaches without an
		 * overlay while _foreground stays null.
		 */
		private void addForeground() { // overlay skin drawn above the tab views
			try {
				Theming theming = Theming.instance(getContext());
				String foregroundSkinName = _skinName + "_" + "overlay";
				ThemeDescription pullTabForegroundSkin = theming.getSkinDescription(foregroundSkinName);
				_foregroundDescription = pullTabForegroundSkin.get("foreground");
				// The overlay is offset by the skin item's x and y through its top and left
				// margins.
				int x = _foregroundDescription.x(getContext());
				int y = _foregroundDescription.y(getContext());
				RelativeLayout.LayoutParams foregroundLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				foregroundLayoutParams.setMargins(x, y, 0, 0);
				_foreground = new SkinnedView(getContext(), null, pullTabForegroundSkin, null, false, foregroundLayoutParams);
				addView(_foreground);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Meant to run once per instance, since it adds _tabPlaceHolder to this view and this view
		 * to the parent. The flag is only forwarded when an expanded tab pushes its page.
		 */
		private void attachPulltab(boolean initiateStateChange) {
			
			int w = _frame.width();
			int h = _frame.height();
			
			RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams(w, h);
			addView(_tabPlaceHolder, parentLayoutParams);
			
			addForeground();
			
			// The view is always placed at the closed position first, whatever _state holds; later
			// state changes animate from these margins.
			Point pos = positionForStateTakingIntoAccountOrientation(PullTabState.Bottom);
			RelativeLayout.LayoutParams selfLayoutParams = new RelativeLayout.LayoutParams(w, h);
			selfLayoutParams.setMargins(pos.x, pos.y, 0, 0);
			parentView().addView(this, selfLayoutParams);
			
			parentView().bringChildToFront(this);
			
			// news tab starts hidden
			if (this._tabId.compareTo(PullTabConfiguration.News.toString()) == 0) {
				// The news tab stays hidden until content arrives; hideBusy or onNotification then
				// reveals it and moves it to Middle.
				setVisibility(View.INVISIBLE);
			}
			
			// set touch listener (do not pass this on to super)
			_tabPlaceHolder.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return _tabPlaceHolder.explicitlyHandleTouch(event);
				}
			});
			
			// When closed, only the news tab acts, by simulating a press of "newstab";
			// buttonPressed then loads news content without opening the tab.
			if (_state == PullTabState.Bottom || _state == PullTabState.Offscreen) {
				if (this._tabId.compareTo(PullTabConfiguration.News.toString()) == 0) {
					buttonPressed("newstab", "tab", null);
				}
			} else {
				// When expanded, the last history page is reopened, and without one the current
				// tab's href from the skin is used.
				String lastCuid = _navController.peekHistoryItem(); // if it´s provided then show that 
				String cuid = lastCuid;
				if (StringUtils.isNullOrEmpty(lastCuid)) {
					cuid = _tabSkin.get(_navController.currentTab()).href();
				}
				_navController.pushPullTabViewInTab(cuid, initiateStateChange);
			}
			
			// ensure global navbar loaded
			loadMainUIDescription();
		}
		
		public void attachPulltab() {
			// Attaches without requesting a state change on push.
			attachPulltab(false);
		}
		
		/**
		 * toggles between the closed state and the expanded state
		 */
		private void changeState() {
			
			// toggling state when state not bottom
			if (_state != PullTabState.Bottom) {
				if (DLog.isDebugLoggingEnabled()) {
					DLog.debug(TAG, "Closing pulltab ui");
				}
				closeUi();
			} else { // when state bottom expansion to half-open
				changeState(_expandedState);
			}
			
			loadMainUIDescription();
		}
		
		@Override
		public Rect areaToShowDialogIn() {
			// The parent view's bounds, in the coordinates of the parent's own parent.
			View view = viewToShowDialogIn();
			return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Forces exactly the frame size whatever the parent offers; onAnimationEnd gives
			// MATCH_PARENT params, and those are overridden here.
			super.onMeasure(
	            	MeasureSpec.makeMeasureSpec(_frame.width(), MeasureSpec.EXACTLY),
	 				MeasureSpec.makeMeasureSpec(_frame.height(), MeasureSpec.EXACTLY));
			
		}
		
		/**
		 * Content rectangle inside the frame, leaving out the tab strip and border; Left and Right
		 * edges ignore state. E.g. for the Bottom edge with tab 40, border 4 and frame height 400,
		 * Top gives top 44 and bottom 400, while other states give 44 to 44 plus one row height.
		 */
		private Rect displayArea(PullTabEdge pullTabEdge, PullTabState state) {
			
			Rect p = new Rect(0, 0, 0, 0);
			
			float deviceScale = _frame.scaleFactor();
			
			switch (pullTabEdge) {
			case Bottom:
				// Only Top gets the full height; Middle, Bottom and Offscreen all take the one-row
				// branch.
				if (state == PullTabState.Top) {
					p.left = 0;
					p.top = PulltabFrameData.pullTabTabHeight(deviceScale) + PulltabFrameData.borderHeight(deviceScale);
					p.bottom = _frame.height();
					p.right = p.left + _frame.width();
				} else { // middle state
					p.left = 0;
					p.top = PulltabFrameData.pullTabTabHeight(deviceScale) + PulltabFrameData.borderHeight(deviceScale);
					p.bottom = p.top + PulltabFrameData.firstRowHeight(deviceScale);
					p.right = p.left + _frame.width();
				}
				break;
			case Top:
				if (state == PullTabState.Top) {
					p.left = 0;
					p.top = 0;
					p.right = _frame.width();
					// For the Top edge the tab strip sits below the content, so its height is
					// taken off the bottom instead.
					p.bottom = _frame.height() - PulltabFrameData.pullTabTabHeight(_frame.scaleFactor()) - PulltabFrameData.borderHeight(deviceScale);
				} else {
					p.left = 0;
					p.top = 0;
					p.right = _frame.width();
					p.bottom = PulltabFrameData.firstRowHeight(_frame.scaleFactor()) - PulltabFrameData.pullTabTabHeight(_frame.scaleFactor()) - PulltabFrameData.borderHeight(deviceScale);
				}
				break;
			case Left:
				p.left = 0;
				p.top = 0;
				p.bottom = p.top + _frame.height();
				p.right = p.left + _frame.width() - PulltabFrameData.pullTabTabHeight(_frame.scaleFactor()) - PulltabFrameData.borderHeight(deviceScale);
				break;
			case Right:
				p.left = PulltabFrameData.pullTabTabHeight(_frame.scaleFactor());
				p.top = 0;
				p.bottom = _frame.height();
				p.right = _frame.width();
				break;
			default:
				break;
			}
			
			return p;
		}
		
		@Override
		public Rect displayArea() {
			// Uses the current state, so the busy indicator is centred for whichever state the tab
			// is in.
			return displayArea(PullTab.this.fromEdge(), this._state);
		}
		
		@Override
		public int backgroundColour() {
			// Black is kept when the master theme cannot be loaded.
			int colour = Color.BLACK;
			try {
				Theming theming = Theming.instance(getContext());
				colour = theming.masterTheme().tableBackgroundColour();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return colour;
		}
		
		

		@Override
		public void buttonPressed(final ModalView dialog, String button) {
			// clean up
			parentView().removeView(dialog);
			if (incomingView() != null) {
				incomingView().setEnabled(true);
			}
		}
		
		@Override
		public SkinnedView navigationView() {
			return null; // b/c no default behaviour is implemented in terms of nav bar creation
		}
		
		@Override
		public void buttonPressed(final String buttonOrTabName, String actionType, String href) {
			final boolean isTab = (actionType.compareTo("tab") == 0);
			if (isTab == true) { // tab pressed
				
				// A press causes a toggle when the tab is closed or the already-current tab is
				// pressed again. E.g. in Middle with current tab "news", pressing "news" closes,
				// while pressing another tab only swaps content.
				boolean stateChange = _state == PullTabState.Bottom || (this._navController.currentTab() != null && this._navController.currentTab().compareTo(buttonOrTabName) == 0);
				
				// always ensure preloadTab is set to something viable
				if (this._state == PullTabState.Bottom) {
					// While closed, the pressed tab is recorded as the preload tab before any
					// state change.
					this._navController.setPreloadTab(buttonOrTabName, null);
					if (buttonOrTabName.compareTo("newstab") == 0) {
						// A hidden news tab loads its content without opening, because there may
						// be nothing to show yet.
						if (getVisibility() == View.INVISIBLE) {
							stateChange = false; // if there are no items anyway
						}
					}
				}
				
				if (stateChange) {
					if (DLog.isDebugLoggingEnabled()) {
						DLog.debug(TAG, "Changing tab state");
					}
					changeState();
				}
				
				final PullTabInner self = this;
				
				// this delay gives button time to redraw (if change required)
				postDelayed(new Runnable() {
					
					@Override
					public void run() {
						try {
							self._navController.setCurrentTab(buttonOrTabName);
							self._tabPlaceHolder.setDepressedButton(buttonOrTabName, true);
							// History is cleared so the newly chosen tab starts its own navigation
							// stack.
							self._navController.clearHistoryStack();
							// log usage
							if (self._navController.currentTab() != null) {
								PrivateSession.sharedInstance().dataStore().logUsageDataForTabActivated(self._navController.currentTab());
							}
							
							
							// && binds tighter than ||, so the push happens when the tab is
							// expanded, or always for the news tab even while closed.
							if (self._state != PullTabState.Bottom && self._state != PullTabState.Offscreen || self._tabId.compareTo(PullTabConfiguration.News.toString()) == 0) {
								String cuid = self._tabSkin.get(self._navController.currentTab()).href();
								self._navController.pushPullTabViewInTab(cuid, false); // do NOT cause state change
							}
						} catch (Exception exception) {
							if (DLog.isErrorLoggingEnabled()) {
								DLog.error(TAG, "Push button has put it's runnable on to the message queue whilst the activity is being torn down, booooo :(", exception);
							}
						}
						
					}
				}, 500);
				
			} else if (actionType.compareTo("button") == 0 && !StringUtils.isNullOrEmpty(buttonOrTabName)) { // button pressed type
				if (buttonOrTabName.compareTo("backbutton") == 0) {
					// if there is no history then close the ui
					if (this._navController.peekHistoryItem(1) != null) {
						this._navController.popView();
					} else {
						closeUi();
					}
				}
			}
			
		}
		
		@Override
		public ViewGroup mainView() {
			// Pushed views are added directly to this layout.
			return this;
		}
		
		@Override
		public boolean requiresOriginLayout() {
			return false;
		}
		
		@Override
		public Context context() {
			return getContext();
		}
		
		@Override
		public void willDisplayIncomingPushNotice(String noticeTitle,
				String noticeMessage, String buttonText) {
			
		}

		/**
		 * Incoming push notices are not displayed by the pull tab.
		 */
		public void displayIncomingPushNotice(String resourceLink,
				String message, String messageName) {
			
		}
		
		
		
		@Override
		public void challengeStartConfirmed() {
			// Confirming a challenge start closes the pull tab.
			closeUi();
		}
		
		@Override
		public boolean isBackButtonDelegate() {
			// The pull tab handles the back button itself.
			return true;
		}
		
		@Override
		public void poppedView() {
			
		}
		
		@Override
		public void willPopView() {
			
		}
		
		@Override
		public void willPushView(UIDescription description) {
			
			String leaderboardUrl = ServerUtils.CRYSTAL_SERVER + "/service/leaderboard.cuid";
			
			boolean shouldUpdateUrl = leaderboardUrl.compareTo(description.url()) == 0;
			
			if (shouldUpdateUrl && !StringUtils.isNullOrEmpty(this._optionalLeaderboardId)) {
				leaderboardUrl = ServerUtils.CRYSTAL_SERVER + "/service/leaderboard_global.cuid?gameConfigID=" + this._optionalLeaderboardId;
				description.setUrl(leaderboardUrl);
			}
			
		}
		
		@Override
		public void pushedView() {
			// Keeps the overlay above newly pushed content, and the busy view after it so the busy
			// view ends up topmost.
			bringChildToFront(_foreground);
			if (this._busyView != null) {
				bringChildToFront(this._busyView);
			}
		}
		
		@Override
		public void willPopView(UIDescription description) {
			
		}
		
		@Override
		public void useOriginNavBar(final boolean basicNav) {
			
		}

		@Override
		public GenericTableLayout incomingView() {
			// Synchronized with setIncomingView because the banner timer thread calls this.
			synchronized (this) {
				return _contentView;
			}
		}

		@Override
		public void setIncomingView(GenericTableLayout tableView) {
			// For the news tab a scroll listener is attached: idle resumes the banner, while
			// dragging or flinging stops it so the timer does not scroll against the user.
			synchronized (this) {
				_contentView = tableView;
				if (_tabId.compareTo(PullTabConfiguration.News.toString()) == 0) {
			
					_contentView.inner().setOnScrollListener(new AbsListView.OnScrollListener() {
						
						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
							if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
								startBannerScroll();
							} else { // dragging or flinging
								stopBannerScroll();
							}
						}
						
						@Override
						public void onScroll(AbsListView view, int firstVisibleItem,
								int visibleItemCount, int totalItemCount) {
							
						}
					});
				}
			}
		}

		@Override
		public boolean shouldShowDialog() {
			// Dialogs appear only while the tab is expanded.
			return (_state != PullTabState.Bottom && _state != PullTabState.Offscreen);
		}

		@Override
		public void willShowModalOneButtonDialog(String headerText,
				String bodyText, String buttonText, boolean isSticky) {
			
		}

		@Override
		public void willShowModalTwoButtonDialog(String headerText,
				String bodyText, String affirmative, String negative, UIElement element) {
			
		}

		@Override
		public void willShowModalInternetConnectionErrorDialog() {
			
		}
		
		public void setOptionalLeaderboardId(String leaderboardId) {
			this._optionalLeaderboardId = leaderboardId;
		}
		
		
		
		@Override
		public boolean shouldAddBackBarToUiDescription() {
			return true;
		}
		
		@Override
		public RelativeLayout viewToShowDialogIn() {
			// Dialogs are hosted in the parent layout, not inside the pull tab.
			return viewToActOn();
		}
		
		@Override
		public void closeUi() {
			// Closes to Bottom, which also clears history and content, then unregisters the
			// controller from the session.
			changeState(PullTabState.Bottom);
			PrivateSession.sharedInstance().setNavController(null);
		}
		
		@Override
		public void activateGlobalNavBar(boolean basicNav, String tabName, String cuid) {
			// Opens fully first, then pushes the page without a further state change; tabName is
			// not read here.
			changeState(PullTabState.Top);
			_navController.pushPullTabViewInTab(cuid, false);
			loadMainUIDescription();
		}
		
		@Override
		public void activateBasicNavBar() {
			// Goes to the logout service page.
			String cuid = ServerUtils.CRYSTAL_SERVER + "/service/logout";
			activateBasicNavBar(cuid);
		}
		
		@Override
		public void activateBasicNavBar(String cuid) {
			// Opens fully, resets the fetch manager and flags a first activation, then pushes
			// through activateGlobalNavBar, which calls changeState(Top) a second time.
			changeState(PullTabState.Top);
			// clear out fetch manager
			PrivateSession.sharedInstance().fetchManager().clearData(true);
			PrivateSession.sharedInstance().fetchManager().stopFetching();
			PrivateSession.sharedInstance().loginHandler().setIsFirstUiActivationToday(true);
			String startTab = _tabSkin.touchableItems().get(0).baseItem().id();
			activateGlobalNavBar(false, startTab, cuid);
			// Fetching starts again on a later pass, after the push has queued its request.
			post(new Runnable() {
				public void run() {
					PrivateSession.sharedInstance().fetchManager().startFetching();
				}
			});
		}
		
		@Override
		public String normalImageForButtonOrTab(
				ThemeDescriptionItem themeDescription, String buttonOrTabName) {
			String tabImageName = null;
			try {
				// the current tab shows its expand/contract image
				if (buttonOrTabName.compareTo(_navController.currentTab()) == 0) {
					if (this._state == PullTabState.Bottom) {
						tabImageName = (String) themeDescription.get("expandimage");
					} else {
						tabImageName = (String) themeDescription.get("contractimage");
					}
				}
				if (tabImageName == null) {
					tabImageName = (String) themeDescription.get("image");
				}
			} catch (NullPointerException e) {
				tabImageName = null;
			}
			
			return tabImageName;
		}
		
		@Override
		public String depressedImageForButtonOrTab(
				ThemeDescriptionItem themeDescription, String buttonOrTabName) {
			return null; // no depress images required
		}
		
		public void setDelegate(IPullTabDelegate delegate) {
			// Wrapped weakly; pass the delegate again after rebuilding the inner view.
			_delegateRef = new WeakReference<IPullTabDelegate>(delegate);
		}
		
		public IPullTabDelegate delegate() {
			// Null when no delegate was set or it has been collected.
			IPullTabDelegate delegate = null;
			if (_delegateRef != null) {
				delegate = _delegateRef.get();
			}
			return delegate;
		}
		
		/**
		 * Top-left margins in the parent for a state on the current edge. E.g. Bottom edge with
		 * screen height 800, tab 40, row 120, border 4 and frame 600: Bottom gives y 760, Middle
		 * 636, Top 201. Offscreen hits the default and returns (0, 0).
		 */
		private Point positionForStateTakingIntoAccountOrientation(PullTabState state) {
			// set y height
			Context c = getContext();
			Point pos = new Point(0,0);
			
			float deviceScale = _frame.scaleFactor();
			
			switch (state) {
			case Bottom:
				switch (PullTab.this.fromEdge()) {
				case Bottom:
					pos.x = _frame.x();
					pos.y = HardwareUtils.screenResolution(c).height() - PulltabFrameData.pullTabTabHeight(_frame.scaleFactor());
					break;
				case Left:
					pos.x = _frame.x() + PulltabFrameData.pullTabTabHeight(_frame.scaleFactor());
					pos.y = _frame.y();
					break;
				case Right:
					pos.x = HardwareUtils.screenResolution(c).width() - PulltabFrameData.pullTabTabHeight(_frame.scaleFactor());
					pos.y = _frame.y();
					break;
				case Top:
					pos.x = _frame.x();
					pos.y = _frame.y() + PulltabFrameData.pullTabTabHeight(_frame.scaleFactor());
					break;
				default:
					break;
				}
				break;
			case Middle:
				switch (PullTab.this.fromEdge()) {
				case Bottom:
					pos.x = _frame.x();
					// get actual height in pixels of cell for which we want to display the half-state
					int contentViewHeight = 0;
					// Reads the row shown by the banner scroll; with no table yet the row height is 0.
					int cellHeight = _contentView != null ? _contentView.frameForItemAt(_currentDisplayedTableCellIndex).height() : 0;
					if (cellHeight != 0) contentViewHeight = cellHeight;
					if (DLog.isErrorLoggingEnabled()) {
						DLog.debug(TAG, "Height for current cell row is " + contentViewHeight);
					}
					pos.y = HardwareUtils.screenResolution(c).height() - PulltabFrameData.pullTabTabHeight(deviceScale) - contentViewHeight - PulltabFrameData.borderHeight(deviceScale);
					
					break;
				case Left:
					pos.x = _frame.x() + _frame.width() + PulltabFrameData.borderHeight(deviceScale);
					pos.y = _frame.y();
					break;
				case Right:
					pos.x = _frame.x() - _frame.width() - PulltabFrameData.borderHeight(deviceScale);
					pos.y = _frame.y();
					break;
				case Top:
					pos.x = _frame.x();
					pos.y = _frame.y() + PulltabFrameData.firstRowHeight(_frame.scaleFactor()) + PulltabFrameData.borderHeight(deviceScale);
					break;
				default:
					break;
				}
				
				break;
			case Top:
				switch (PullTab.this.fromEdge()) {
				case Bottom:
					pos.x = _frame.x();
					pos.y = HardwareUtils.screenResolution(c).height() - _frame.height() + 1;
					break;
				case Left:
					pos.x = _frame.x() + _frame.width();
					pos.y = _frame.y();
					break;
				case Right:
					pos.x = HardwareUtils.screenResolution(c).width() - _frame.width();
					pos.y = _frame.y();
					break;
				case Top:
					pos.x = _frame.x();
					pos.y = _frame.y() + _frame.height();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			return pos;
		}
		
		
		/**
		 * 
		 * @param newPullTabState
		 * @return translation for transformation animation from where the view sits
		 * to new state
		 */
		private Point translationForStateTakingIntoAccountOrientation(PullTabState newPullTabState) {
			// calculate translation point from where the view sits now
			RelativeLayout.LayoutParams current = (RelativeLayout.LayoutParams) getLayoutParams();
			// Current margins are the real resting place because onAnimationEnd commits each final
			// position into them.
			Point translatePositionFrom = new Point(current.leftMargin, current.topMargin);
			Point translatePositionTo = positionForStateTakingIntoAccountOrientation(newPullTabState);
			
			if (DLog.isErrorLoggingEnabled()) {
				DLog.debug(TAG, "current position = " + translatePositionFrom + " next position for state " + newPullTabState + " = " + translatePositionTo);
			}
			
			// Relative offset for the animation, e.g. from y 760 to 636 gives dy -124.
			return new Point(translatePositionTo.x - translatePositionFrom.x, translatePositionTo.y - translatePositionFrom.y);
		}
		
		
		
		/**
		 * Sets _state before anything else, so delegate callbacks and banner scroll see the new
		 * state; the slide animation starts from where the view sits now.
		 */
		public void changeState(PullTabState newState) {
			
			_state = newState;
			
			if (DLog.isDebugLoggingEnabled()) {
				DLog.debug(TAG, "Changing state to " + newState);
			}
			
			// A busy indicator that is still showing is re-centred for the new display area unless
			// the tab is closing.
			if (this.isBusy()) {
				if (_state != PullTabState.Bottom) {
					this.showBusy();
				}
			}
			// Keeps the pull tab above sibling views in the parent during the slide.
			parentView().bringChildToFront(this);
			
			// notify delegate
			IPullTabDelegate delegate = delegate();
			if (delegate != null) {
				delegate.pullTabChangedToState(PullTab.this, newState);
			}
			
			// The banner runs only in Middle, and every other state stops it.
			if (_state == PullTabState.Middle) {
				startBannerScroll();
			} else {
				stopBannerScroll();
			}
			
			// Closing resets the controller's description, tab and history and discards the
			// content table, so the next opening loads afresh.
			if (_state == PullTabState.Bottom) {
				_navController.setCurrentUIDescription(null);
				_navController.setCurrentTab(null, null);
				this._navController.clearHistoryStack();
				if (_contentView != null) {
					removeView(_contentView);
					_contentView.cleanup();
					_contentView  = null;
				}
			}
			
			// Computed before the animation and captured by the listener so the end position
			// matches what the animation targeted.
			final Point finalPos = positionForStateTakingIntoAccountOrientation(newState);

			Point translationPoint = translationForStateTakingIntoAccountOrientation(newState); 
			
			if (_state == PullTabState.Bottom || _state == PullTabState.Offscreen) {
				// Closed states forward a "button2" press with no dialog to the navigation
				// controller.
				_navController.buttonPressed(null, "button2");
			}
			
			if (DLog.isDebugLoggingEnabled()) {
				DLog.debug(TAG, "Thread creating animation is " + Thread.currentThread());
			}
			
			// Animates by the relative offset over 200 ms; fillAfter keeps the view drawn at the
			// destination until the margins are committed.
			TranslateAnimation translateAnimation = new TranslateAnimation(0, translationPoint.x, 0, translationPoint.y);
			
			translateAnimation.setDuration(200);
			
			translateAnimation.setFillAfter(true);
			
			translateAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					if (DLog.isDebugLoggingEnabled()) {
						DLog.debug(TAG, "Animation listener thread onAnimationStart is " + Thread.currentThread());
					}
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
					if (DLog.isDebugLoggingEnabled()) {
						DLog.debug(TAG, "Animation listener thread onAnimationEnd is " + Thread.currentThread());
					}
					
					RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					parentLayoutParams.setMargins(finalPos.x, finalPos.y, 0, 0);
					// Commits the destination as real margins so that later translations and touch
					// areas start from here.
					setLayoutParams(parentLayoutParams);
					// A zero-length identity animation replaces the filled translation; without it
					// the view would be shifted twice, once by the margins and once by the
					// translation.
					TranslateAnimation identityAnimation = new TranslateAnimation(0, 0, 0, 0);
					identityAnimation.setDuration(0);
					identityAnimation.setFillAfter(true);
					startAnimation(identityAnimation);
					
					DLog.debug(TAG, "State change animation completed. State is " + _state);
				}
			});
			
			startAnimation(translateAnimation);
		}
		
		private void setPullTabEdge(PullTabEdge edge) {
			_fromEdge = edge;
		}
		
		public void cleanup() {
			// The timer stops first so that no scroll task touches views that are being torn down;
			// removal from the parent is left to detachFromView.
			stopBannerScroll();
			_navController.cleanup();
			if (_contentView != null) {
				_contentView.cleanup();
			}
			_tabPlaceHolder.cleanup();
		}
		
		private String tabIdToSkinName(String tabId, boolean portrait) {
			// E.g. ("news", false) gives "news_landscape"; only "leaderboards" is renamed, to
			// "leaderboard".
			String skinName = tabId;
			if (skinName.compareTo("leaderboards") == 0) {
				skinName = "leaderboard";
			}
			if (portrait) {
				skinName = skinName + "_portrait";
			} else {
				skinName = skinName + "_landscape";
			}
			
			return skinName;
		}
		
		private RelativeLayout parentView() {
			return _parentViewRef.get();
		}
		
		public PullTabEdge fromEdge() {
			return this._fromEdge;
		}
		
		private void setParentView(RelativeLayout parentView) {
			_parentViewRef = new WeakReference<RelativeLayout>(parentView);
			
		}
		/**
		 * Does nothing if already running. Every 5 s the timer thread moves to the next row,
		 * wrapping at the item count (with 3 rows: 0, 1, 2, 0), and posts the scroll to the
		 * table's UI thread.
		 */
		private void startBannerScroll() {
			if (!isBannerScrollRunning()) {
				this._bannerScrollTimer = new Timer();
			
				TimerTask scrollTask = new TimerTask() {	
					@Override
					public void run() {
						if (incomingView() != null) {
							_currentDisplayedTableCellIndex++;
							if (incomingView().getCount() == _currentDisplayedTableCellIndex) {
								_currentDisplayedTableCellIndex = 0;
							}
				
							incomingView().post(new Runnable() {
					
								@Override
								public void run() {
									// Checked again on the UI thread because stopBannerScroll may
									// run between scheduling and posting; the posted scroll is
									// then skipped.
									if (isBannerScrollRunning()) { // only scroll while the timer is still running
										if (DLog.isDebugLoggingEnabled()) {
											DLog.debug(TAG, "Scrolling banner");
										}
										incomingView().scrollViewToVisible(_currentDisplayedTableCellIndex);
										if (_state == PullTabState.Middle) { // re-position for the newly shown row
											// Re-entering Middle moves the tab to fit the new
											// row's height and notifies the delegate;
											// startBannerScroll is a no-op there because the timer
											// is still set.
											changeState(PullTabState.Middle);
										}
									}
								}
							});
						}
					}
				};
		
				this._bannerScrollTimer.schedule(scrollTask, BANNER_SCROLL_DELAY, BANNER_SCROLL_DELAY);
			}
		}
		
		private boolean isBannerScrollRunning() {
			return _bannerScrollTimer != null;
		}
		
		private void stopBannerScroll() {
			if (isBannerScrollRunning()) {
				// Cancelling stops future runs, and nulling the timer makes already posted
				// runnables skip their scroll.
				this._bannerScrollTimer.cancel();
				this._bannerScrollTimer = null;
			}
		}
		
		@Override
		public RelativeLayout viewToActOn() {
			return parentView();
		}

		@Override
		public void willPushViewAsResultOfListItemSelected(
				UIDescription description) {
			// Picking a list item always opens the tab fully before the push.
			changeState(PullTabState.Top);
			
		}
		
		@Override
		public void showBusy() {
			if (_busyView == null) {
				Context context = getContext();
				Theming theming = Theming.instance(context);
				_busyView = theming.getBusyView(context);
				addView(_busyView);
			}
			Size busySize = _busyView.bitmapDimensions();
			Point p = NavigationController.centreRectInRect(displayArea(), new Rect(0, 0, busySize.width(), busySize.height()));
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(busySize.width(), busySize.height());
			layout.setMargins(p.x, p.y, 0, 0);
			_busyView.setLayoutParams(layout);
			_busyView.setVisibility(View.VISIBLE);
			_busyView.startAnimating();
		}
		
		@Override
		public void hideBusy() {
			if (_busyView != null) {
				_busyView.stopAnimating();
				_busyView.setVisibility(View.INVISIBLE);
			}
			// For the news tab, the first load that ends while it is hidden reveals it in Middle,
			// scrolled to the current row.
			if (_tabId.compareTo(PullTabConfiguration.News.toString()) == 0) {
				if (getVisibility() == View.INVISIBLE) {
					setVisibility(View.VISIBLE);
					changeState(PullTabState.Middle);
					incomingView().scrollViewToVisible(_currentDisplayedTableCellIndex);
				}
			}
		}
		
		public boolean isBusy() {
			// Busy means the busy view exists and is visible; hideBusy leaves it in place and only
			// hides it.
			return _busyView != null && _busyView.getVisibility() == View.VISIBLE;
		}
		
		@Override
		public void loadMainUIDescription() {
			// The first call registers the global navigation description, taking a cached one if
			// present or a new one at AwaitingDisplay priority. Later calls re-queue it at
			// ImageData priority.
			if (_navController.mainNavigationBar() == null) {
				UIDescription mainNavigationBarData = (UIDescription)_navController.privateSession().fetchManager().serverDataForUrl(ServerUtils.CRYSTAL_SERVER + "/service/globalnav.cuid");
				if (mainNavigationBarData == null) {
					mainNavigationBarData = new UIDescription(ServerUtils.CRYSTAL_SERVER + "/service/globalnav.cuid", FetchPriority.AwaitingDisplay, 0);
				}
				_navController.setMainNavigationBar(mainNavigationBarData);
				_navController.privateSession().fetchManager().queueServerData(mainNavigationBarData, FetchPriority.AwaitingDisplay, 0);
			} else {
				_navController.privateSession().fetchManager().queueServerData(_navController.mainNavigationBar(), FetchPriority.ImageData, 0);
			}
		}
		
		/**
		 * @param notifiyingUrl provides the URL of the resource that just came back
		 * @param data the fetch manager status payload
		 */
		// fetch manager call backs
		@Override
		public void onNotification(String notifiyingUrl, Object data) {
			
			// Converts the payload into a resource status through NotificationUtils.
			boolean handled = false;
			FetchManagerResourceStatus fetchManagerStatus = NotificationUtils.resourceStatus(data);
			
			// able to load main navigation bar
			if (_navController.mainNavigationBar() != null && fetchManagerStatus == FetchManagerResourceStatus.ResourceAvailable && !StringUtils.isNullOrEmpty(notifiyingUrl)) {
				// Only the URL of the registered global navigation description is handled; its
				// flat element is passed to the tab strip, which is then redrawn.
				if (notifiyingUrl.compareTo(_navController.mainNavigationBar().url()) == 0) {
					
					AbstractServerData serverData = _navController.privateSession().fetchManager().serverDataForUrl(notifiyingUrl);
					
					if (UIDescription.class.isInstance(serverData)) {
						UIDescription mainNavigationBar = (UIDescription) serverData;
						_navController.setMainNavigationBar(mainNavigationBar);

						JSONObject flatUIJsonElement = mainNavigationBar.flatUIElement();

						if (flatUIJsonElement != null) {
							UIElement element = new UIElement(flatUIJsonElement);
							_tabPlaceHolder.setUIElement(element);
							_tabPlaceHolder.invalidate();
						}
						
						
						handled = true;
					}
				}
			}
			
			// show the news banner if it is still hidden
			if (handled == false && _tabId.compareTo(PullTabConfiguration.News.toString()) == 0) {
				boolean isVisible = getVisibility() == View.VISIBLE;
				if (isVisible == false) {
					setVisibility(View.VISIBLE);
					changeState(PullTabState.Middle);
				}
			}
		}
	}
	
	/**
	 * Tab strip view that always measures to the pull tab's frame size, matching
	 * PullTabInner.onMeasure.
	 */
	private class PulltabSkinnedView extends SkinnedView {
		
		/**
		 * Frame whose width and height set the exact measure.
		 */
		FrameItem _frame = null;
		
		public PulltabSkinnedView(Context context, UIElement extraElement, ThemeDescription description, FormModel model, boolean isTextSizeLocked, ViewGroup.LayoutParams selfLayoutParams, FrameItem frame) {
			super(context, extraElement, description, model, isTextSizeLocked, selfLayoutParams);
			_frame = frame;
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(_frame.width(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(_frame.height(), MeasureSpec.EXACTLY));
		}
		
	}
	
}
