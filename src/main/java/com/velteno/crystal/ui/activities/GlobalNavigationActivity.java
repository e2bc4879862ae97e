/*
 * Hosts the Crystal UI on top of the RelativeLayout returned by layout(). It builds a skinned
 * navigation bar, picking basic or global, portrait or landscape, and the plain or origin-theme
 * layout, then creates a NavigationController and pushes a first UIDescription into it. onCreate
 * calls construct() on a fresh start or constructFromBundle() to rebuild from what
 * onSaveInstanceState stored. The activity then serves as the controller's delegate for display
 * areas, dialogs, the busy indicator, back handling and switching between basic and global bars.
 * The main navigation-bar description is fetched in the background, and onNotification feeds it
 * into the bar views once it is available.
 */
package com.velteno.crystal.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.velteno.crystal.utils.ServerUtils;
import com.velteno.crystal.INavigationControllerDelegate;
import com.velteno.crystal.NavigationController;
import com.velteno.crystal.NavigationState;
import com.velteno.crystal.NotificationCentre;
import com.velteno.crystal.PrivateSession;
import com.velteno.crystal.http.FetchManagerResourceStatus;
import com.velteno.crystal.serverdata.AbstractServerData;
import com.velteno.crystal.serverdata.FetchPriority;
import com.velteno.crystal.serverdata.ImageData;
import com.velteno.crystal.serverdata.UIDescription;
import com.velteno.crystal.serverdata.UIElement;
import com.velteno.crystal.ui.skinning.ForcedSizeSkinnedView;
import com.velteno.crystal.ui.skinning.SkinnedView;
import com.velteno.crystal.ui.theming.ThemeDescription;
import com.velteno.crystal.ui.theming.ThemeDescriptionItem;
import com.velteno.crystal.ui.theming.Theming;
import com.velteno.crystal.ui.viewgroups.GenericTableLayout;
import com.velteno.crystal.ui.viewgroups.ModalView;
import com.velteno.crystal.ui.viewgroups.interfaces.IModalViewDelegate;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.HardwareUtils;
import com.velteno.crystal.utils.IOSUtils;
import com.velteno.crystal.utils.NotificationUtils;
import com.velteno.crystal.utils.Size;
import com.velteno.crystal.utils.StringUtils;
import com.velteno.crystal.views.BusyView;

import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

/**
 * @brief The top-level activity that determines which navigation bar to show and coordinates
 * navigation.
 */
public class GlobalNavigationActivity extends CrystalBaseActivity implements IModalViewDelegate, INavigationControllerDelegate {
    /**
     * Tag passed to each DLog call in this class.
     */
    private static final String TAG = "GlobalNavigationActivity";

    /// URL to show initially instead of the current tab's page.
    private static String _preloadUrl = null;

    /// Pre-load a given tab to display, rather than the default tab.
    private static String _preloadTab = null;

    /// When we create the navigation bar skin, we save the skin description in case we need it later.
    private ThemeDescription _navigationSkin = null;

    /// The skinned navigation bar view.
    private SkinnedView _navigationBarSkinView = null;

    /// Default tab id (if not otherwise specified).
    private String _defaultTabId = "profiletab";

    /// Whether the basic navigation bar is shown instead of the global navigation bar.
    private boolean _showBasicNav = false;

    /// The parent view for groups of stacked views.
    private GenericTableLayout _incomingView = null;
    /// The parent view for a group of stacked views.
    private GenericTableLayout _primaryView = null;

    /// The navigation controller.
    private NavigationController _navController = null;

    /// skin the basic view background
    private SkinnedView _originBackground = null;

    /// skin the container of the traditional user view
    private SkinnedView _originUserView = null;

    /// keep track of the background colour.
    private int _backgroundColour = Color.BLACK;

    /// Caches whether the current theme is an origin theme or not
    private boolean _isCurrentThemeAnOriginTheme = false;

    /// Handler for the delay time
    Handler _handler = new Handler();

    /// The busy indicator view.
    BusyView _busyView = null;

    // ************************************************************
    private void cleanupView(SkinnedView view) {
        // The null check lets callers pass fields that were never built, such as the origin views
        // under a non-origin theme. The view is detached from the layout before its own cleanup
        // runs.
        if (view != null) {
            layout().removeView(view);
            view.cleanup();
        }
    }

    // ************************************************************
    private void construct() throws IOException {
        // Sets the background colour, which does not depend on the controller, so it can run
        // before the controller exists.
        constructThingsThatAreStateIndependant();

        // The controller takes this activity as its delegate. Registering it on the shared
        // PrivateSession makes this instance the one other code reaches through the session.
        _navController = new NavigationController(this);

        PrivateSession.sharedInstance().setNavController(_navController);

        // A first sign-in today forces the basic bar; a player who signed in within the last 12
        // hours gets the global bar.
        if (_navController.privateSession().dataStore().isFirstSignInToday()) {
            // This flag picks both the bar skin below and the first page, which is the splash
            // description rather than a tab.
            _showBasicNav = true;
        }

        // Orientation is read once here and decides the skin name for either theme path.
        HardwareUtils.ScreenOrientation orientation = HardwareUtils.screenOrientation(getApplicationContext());

        // Origin themes build three views in useOriginNavBar. Other themes build one bar in
        // useNavBar from the skin name chosen here.
        if (Theming.instance(this).isCurrentThemeAnOriginTheme()) {
            useOriginNavBar(_showBasicNav);
        } else {
            // Default skin name
            String skinName;
            if (_showBasicNav) {
                // Landscape is the default, so any orientation other than the two portrait values
                // keeps the landscape skin.
                skinName = "basicnav_landscape";

                if ((orientation == HardwareUtils.ScreenOrientation.Portrait) ||
                        (orientation == HardwareUtils.ScreenOrientation.PortraitUpsideDown)) {
                    skinName = "basicnav_portrait";
                }
            } else {
                skinName = "globalnav_landscape";

                if ((orientation == HardwareUtils.ScreenOrientation.Portrait) ||
                        (orientation == HardwareUtils.ScreenOrientation.PortraitUpsideDown)) {
                    skinName = "globalnav_portrait";
                }

                // Tabs are prefetched only when the global bar is shown, because the basic bar has
                // no tabs to open.
                _navController.privateSession().fetchManager().attemptToPrefetchTabs();
            }

            // useNavBar sets _navigationSkin and _navigationBarSkinView, which the global branch
            // below reads. Its IOException goes up to onCreate, which finishes the activity.
            useNavBar(skinName, orientation);
        }

        String initialTabUrlString;

        if (_showBasicNav) {
            // The basic bar starts on the splash page. No tab is selected, no banner is requested
            // and the main navigation description is not loaded.
            initialTabUrlString = UIDescription.UI_DESCRIPTION_FILE_SPLASH;
        } else {
            // Request the splash banner advert
            requestSplashScreenBanner();

            // sort out explicit preload tab
            if (preloadTab() != null) {
                // An explicit preload tab overrides the controller's current tab. _defaultTabId is
                // used only when neither is set.
                _navController.setCurrentTab(preloadTab());
            } else if (_navController.currentTab() == null) {
                _navController.setCurrentTab(_defaultTabId);
            }

            if (preloadUrl() == null) {
                // Tab activation is logged only when a tab page is opened, not when a preload URL
                // replaces it.
                PrivateSession.sharedInstance().dataStore().logUsageDataForTabActivated(_navController.currentTab());

                // Needs _navigationSkin to be set already, which is why the bar is built before
                // this point.
                initialTabUrlString = tabUrlStringForTabId(_navController.currentTab());
            } else {
                initialTabUrlString = preloadUrl();
            }

            // Highlights the chosen tab on the bar view that useNavBar or useOriginNavBar just
            // created.
            _navigationBarSkinView.setSelectedTab(_navController.currentTab());

            // Queues the main navigation-bar description. Its arrival reaches onNotification and
            // fills in badges on the bar.
            loadMainUIDescription();
        }

        // Watch for changes to the top-level view
        NotificationCentre.sharedInstance().addObserver(initialTabUrlString, _navController);

        // With the basic bar, the splash URL is kept even when a preload URL is set.
        if (!StringUtils.isNullOrEmpty(preloadUrl()) && !_showBasicNav) {
            initialTabUrlString = preloadUrl();
        }

        // Reuses the fetch manager's cached data for the URL when there is any. Otherwise a new
        // description with AwaitingDisplay priority is built for it.
        UIDescription tabDescription = (UIDescription) _navController.privateSession().fetchManager().serverDataForUrl(initialTabUrlString);

        if (tabDescription == null) {
            tabDescription = new UIDescription(initialTabUrlString, FetchPriority.AwaitingDisplay, 0);
        }

        if (DLog.isInfoLoggingEnabled()) {
            // The two URLs in this log line match, since the description was looked up or built
            // from the same string.
            DLog.info(TAG, "Requested ui description with url " + initialTabUrlString + " received ui description with " + tabDescription.url());
        }

        // Push the initial UI description into the navigation controller
        _navController.pushView(tabDescription, false, false);
    }

    /**
     * Reads the keys written by onSaveInstanceState. The controller's state comes from the
     * serialized NavigationState rather than from preload values or _defaultTabId.
     */
    private void constructFromBundle(Bundle savedInstanceState) throws IOException {
        constructThingsThatAreStateIndependant();

        // The cast expects the object put under this key by onSaveInstanceState.
        NavigationState savedState = (NavigationState) savedInstanceState.getSerializable("navigationcontrollerstate");

        // Unlike construct(), the controller is rebuilt from the saved history and current page.
        _navController = new NavigationController(this, savedState);

        PrivateSession.sharedInstance().setNavController(_navController);

        // The restored flag is stored, but the branch below asks Theming for the current theme
        // instead of reading this field.
        _isCurrentThemeAnOriginTheme = savedInstanceState.getBoolean("iscurrentthemeanorigintheme");
        _showBasicNav = savedInstanceState.getBoolean("isbasicnav");

        HardwareUtils.ScreenOrientation orientation = HardwareUtils.screenOrientation(getApplicationContext());

        // Uses Theming.instance() with no context, which relies on an instance already existing,
        // unlike the construct() path.
        if (!Theming.instance().isCurrentThemeAnOriginTheme()) {

            String skinName;

            if (_showBasicNav) {
                skinName = "basicnav_landscape";

                if ((orientation == HardwareUtils.ScreenOrientation.Portrait) ||
                        (orientation == HardwareUtils.ScreenOrientation.PortraitUpsideDown)) {
                    skinName = "basicnav_portrait";
                }
            } else {
                skinName = "globalnav_landscape";

                if ((orientation == HardwareUtils.ScreenOrientation.Portrait) ||
                        (orientation == HardwareUtils.ScreenOrientation.PortraitUpsideDown)) {
                    skinName = "globalnav_portrait";
                }

                _navController.privateSession().fetchManager().attemptToPrefetchTabs();
            }

            // On this path, loadMainUIDescription is called only in the origin-theme branch, not
            // after useNavBar.
            useNavBar(skinName, orientation);
        } else {

            useOriginNavBar(_showBasicNav);

            loadMainUIDescription();
        }

        // The page to show is the description held in the restored controller state, not a tab URL
        // worked out again.
        UIDescription uiDescription = _navController.currentUIDescription();

        // Push the restored UI description into the navigation controller
        _navController.pushView(uiDescription, true, false, 0, true);
    }

    private void constructThingsThatAreStateIndependant() {
        // Black is the fallback that stays in place when the theme file cannot be read.
        _backgroundColour = Color.BLACK;
        try {
            _backgroundColour = Theming.instance(getApplicationContext()).masterTheme().tableBackgroundColour();
        } catch (IOException e) {
            if (DLog.isWarningLoggingEnabled()) {
                DLog.warning(TAG, "Error retrieving tableBackgroundColour in onCreate.", e);
            }
        }

        // The layout's background is set whichever way the colour was resolved.
        layout().setBackgroundColor(_backgroundColour);
    }

    // ************************************************************
    public static String preloadTab() {
        // Static, so it can be set before the activity is created and is shared across instances
        // until changed through setPreloadTab.
        return _preloadTab;
    }

    // ************************************************************
    public static String preloadUrl() {
        // Static like the preload tab. construct() treats null as no preload, and the later check
        // also treats an empty string as no preload.
        return _preloadUrl;
    }

    // ************************************************************
    private void removeExistingBarsAndSkins() {
        // Only the bar view is removed. The field keeps pointing at the detached view until the
        // caller assigns a new one.
        cleanupView(_navigationBarSkinView);
        _navigationSkin = null;
    }

    // ************************************************************
    private void removeExistingOriginBarsAndSkins() {
        removeExistingBarsAndSkins();

        // The origin views are nulled after cleanup, so a later call passes null and cleanupView
        // skips them.
        cleanupView(_originBackground);
        _originBackground = null;

        cleanupView(_originUserView);
        _originUserView = null;
    }

    // ************************************************************
    private void requestSplashScreenBanner() {
        // Queues the banner image at display priority so it is fetched early. This method does not
        // display it.
        ImageData splashBanner = new ImageData(ServerUtils.CRYSTAL_SERVER + "/ui/advert_global.img");
        _navController.privateSession().fetchManager().queueServerData(splashBanner, FetchPriority.AwaitingDisplay, 0);
    }

    // ************************************************************
    // Clear the navigation controller's state.
    // ************************************************************
    private void resetStaticState() {
        // Empties the history first, then each pending value, then the current description and
        // tab. The controller is left with no page or tab selected.
        _navController.clearHistoryStack();
        _navController.setPendingConfirmedUrlString(null);
        _navController.setPendingUIElement(null);
        _navController.setPendingTab(null);
        _navController.setPendingUrl(null);
        _navController.setSuppressPopOnDialogClose(false);
        _navController.setCurrentUIDescription(null);
        _navController.setCurrentTab(null, null);
    }

    // ************************************************************
    public static void setPreloadTab(String tab) {
        _preloadTab = tab;
    }

    // ************************************************************
    public static void setPreloadUrl(String url) {
        _preloadUrl = url;
    }

    // ************************************************************
    private String tabUrlStringForTabId(String tabId) {
        // The path after /ui/ comes from the skin item for the tab id. For example, a tab whose
        // skin item has href "tabs/a" maps to CRYSTAL_SERVER + "/ui/tabs/a".
        return ServerUtils.CRYSTAL_SERVER + "/ui/" + _navigationSkin.get(tabId).href();
    }

    // ************************************************************
    private void useNavBar(String skinName, HardwareUtils.ScreenOrientation screenOrientation) throws IOException {
        // Removes the previous bar so that switching between basic and global never leaves two
        // bars in the layout.
        removeExistingBarsAndSkins();

        // Get the nav desc
        JSONObject navigationBarFlatUiElementObject;

        // The element stays null until the main navigation description has data with a flat
        // element. In that case the bar is built without it, and onNotification supplies it later.
        UIElement navBarUIElement = null;
        if (_navController.mainNavigationBar() != null) {
            if (_navController.mainNavigationBar().dataAvailable()) {
                if ((navigationBarFlatUiElementObject = _navController.mainNavigationBar().flatUIElement()) != null) {
                    navBarUIElement = new UIElement(navigationBarFlatUiElementObject);
                }
            }
        }

        // Throws IOException when the skin cannot be read. The old bar is already gone by then, so
        // the caller gets an error and no bar.
        _navigationSkin = Theming.instance(getApplicationContext()).getSkinDescription(skinName);

        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();

        RelativeLayout.LayoutParams navBarLayoutParams;

        if ((screenOrientation == HardwareUtils.ScreenOrientation.Portrait) ||
                (screenOrientation == HardwareUtils.ScreenOrientation.PortraitUpsideDown)) {
            // The bar is sized from the rectangle's right and bottom edges and pushed down so its
            // bottom meets the screen bottom. For example, heightPixels 1280 and bottom 100 give a
            // top margin of 1180.
            navBarLayoutParams = new RelativeLayout.LayoutParams(IOSUtils.navigationBarPositionPortrait(this).right, IOSUtils.navigationBarPositionPortrait(this).bottom);
            navBarLayoutParams.setMargins(0, displayMetrics.heightPixels - IOSUtils.navigationBarPositionPortrait(this).bottom, 0, 0);
        } else {
            Rect navBar = IOSUtils.navigationBarPositionLandscape(this);
            // The landscape bar uses the same sizing, but its top margin comes from
            // HardwareUtils.screenResolution height rather than the display metrics.
            navBarLayoutParams = new RelativeLayout.LayoutParams(navBar.right, navBar.bottom);
            navBarLayoutParams.setMargins(0, HardwareUtils.screenResolution(this).height() - navBar.bottom, 0, 0);
        }

        _navigationBarSkinView = new ForcedSizeSkinnedView(this, navBarUIElement, _navigationSkin, null, false, navBarLayoutParams);
        _navigationBarSkinView.setDelegate(this);

        // Falls back to _defaultTabId when the controller has no current tab or an empty one, so
        // some tab is always highlighted.
        String navigateToTab = _navController.currentTab();
        if (StringUtils.isNullOrEmpty(navigateToTab)) {
            navigateToTab = _defaultTabId;
        }
        _navigationBarSkinView.setSelectedTab(navigateToTab, false);

        _navigationBarSkinView.setBadgesEnabled(true);

        // Added after any earlier children, so the bar is drawn above them.
        layout().addView(_navigationBarSkinView);
    }

    // ************************************************************
    @Override
    public void activateBasicNavBar() {
        // Without a URL, the basic bar opens the log-out page.
        activateBasicNavBar(UIDescription.UI_DESCRIPTION_FILE_LOG_OUT);
    }

    // ************************************************************
    @Override
    public void activateBasicNavBar(String wrapurl) {

        // Set first so that onSaveInstanceState records the basic bar from here on.
        _showBasicNav = true;

        // Pops the current history entry, signs the user out, then clears cached data and halts
        // fetching before the new bar and page are set up.
        _navController.popHistoryItem();
        _navController.privateSession().doUserSignOut();
        _navController.privateSession().fetchManager().clearData(true);
        _navController.privateSession().fetchManager().stopFetching();

        // The skin name is only used for non-origin themes; the origin branch chooses its own
        // names from the flag.
        String skinName = basicNavBarSkin();

        try {
            if (!Theming.instance(this).isCurrentThemeAnOriginTheme()) {

                useNavBar(skinName, HardwareUtils.screenOrientation(getApplicationContext()));

            } else {

                useOriginNavBar(true);

            }
        } catch (IOException ex) {
            // A skin read failure is only printed. The wrap page is still pushed, with whatever
            // bar state is left.
            ex.printStackTrace();
        }

        // Cached data for the wrap URL is reused when present; otherwise a new description at
        // display priority is built.
        UIDescription wrapUiDescription = (UIDescription) _navController.privateSession().fetchManager().serverDataForUrl(wrapurl);

        if (wrapUiDescription == null) {

            wrapUiDescription = new UIDescription(wrapurl, FetchPriority.AwaitingDisplay, 0);
        }

        _navController.pushView(wrapUiDescription, false, false);

        // Restart the fetch manager on a later pass of the UI thread
        layout().post(new Runnable() {
            @Override
            public void run() {
                _navController.privateSession().fetchManager().startFetching();
            }
        });
    }

    // ************************************************************
    @Override
    public void activateGlobalNavBar(boolean basicNav, String tabId, String tabUrl) {
        // _showBasicNav is cleared whatever basicNav is passed. The argument only picks the origin
        // layout and decides whether the sign-in is recorded.
        _showBasicNav = false;

        String skinName = globalNavBarSkin();

        try {
            if (!Theming.instance(this).isCurrentThemeAnOriginTheme()) {
                useNavBar(skinName, HardwareUtils.screenOrientation(getApplicationContext()));
            } else {
                useOriginNavBar(basicNav);
            }
        } catch (IOException ex) {
            if (DLog.isErrorLoggingEnabled()) {
                DLog.error(TAG, "Unable to set the nav bar skin " + skinName, ex);
            }
        }

        String canoniseUrl;

        // An explicit tab URL wins. Otherwise the URL comes from the tab's skin item, which needs
        // the skin loaded just above.
        if (StringUtils.isNullOrEmpty(tabUrl)) {
            canoniseUrl = tabUrlStringForTabId(tabId);
        } else {
            canoniseUrl = tabUrl;
        }

        UIDescription tabDescription = (UIDescription) _navController.privateSession().fetchManager().serverDataForUrl(canoniseUrl);

        if (tabDescription == null) {
            tabDescription = new UIDescription(canoniseUrl, FetchPriority.AwaitingDisplay, 0);
        }

        // Only a move to the global bar records the sign-in time and clears the first-activation
        // flag that the login handler keeps.
        if (!basicNav) {
            // Record the sign in time and clear the first activation flag.
            Date signInDate = new Date();

            _navController.privateSession().dataStore().setSignInTime(signInDate);

            _navController.privateSession().loginHandler().setIsFirstUiActivationToday(false);
        }

        // Push the initial UI description into the navigation controller.
        _navController.pushView(tabDescription, false, false);

        // Called last, so the bar views built above exist when the navigation description's
        // notification arrives.
        loadMainUIDescription();
    }

    // ************************************************************
    @Override
    public Rect areaToShowDialogIn() {
        // The rectangle is the dialog view's bounds in its parent's coordinates.
        View parent = viewToShowDialogIn();
        return new Rect(parent.getLeft(), parent.getTop(), parent.getRight(), parent.getBottom());
    }

    // ************************************************************
    @Override
    public int backgroundColour() {
        // Holds the theme's table background colour, or black when the theme could not be read.
        return _backgroundColour;
    }

    // ************************************************************
    @SuppressWarnings("SuspiciousNameCombination")
    protected String basicNavBarSkin() {
        // The same orientation as the layout that useNavBar builds.
        HardwareUtils.ScreenOrientation orientation = HardwareUtils.screenOrientation(getApplicationContext());
        // Returns the same names construct() picks for the basic bar: portrait for both portrait
        // values, landscape otherwise.
        return (((orientation == HardwareUtils.ScreenOrientation.Portrait) || (orientation == HardwareUtils.ScreenOrientation.PortraitUpsideDown)) ? "basicnav_portrait" : "basicnav_landscape");
    }

    // ************************************************************
    @Override
    public void buttonPressed(ModalView whichView, String whichButton) {
        // Re-enables the bar that the willShow and willDisplay callbacks disabled while a modal
        // was up.
        _navigationBarSkinView.setEnabled(true);
    }

    // ************************************************************
    @Override
    public void buttonPressed(String uiTag, String magicTag, String magicField) {

        // A "tab" magic tag treats uiTag as the tab id and magicField as the path after /ui/.
        // History is cleared so the new tab starts a fresh stack.
        if ((!StringUtils.isNullOrEmpty(magicTag)) && (magicTag.compareTo("tab") == 0)) {

            _navController.setCurrentTab(uiTag);

            _navController.clearHistoryStack();

            // Open the tab
            openTab(magicField);

            PrivateSession.sharedInstance().dataStore().logUsageDataForTabActivated(uiTag);
        } else if ((!StringUtils.isNullOrEmpty(uiTag)) && (uiTag.compareTo("backbutton") == 0)) {

            // Pops when the controller has an entry at depth 1; otherwise there is nothing to go
            // back to and the UI closes.
            if (_navController.peekHistoryItem(1) != null) {

                _navController.popView();

            } else {

                this.finish(true);
            }
        } else if ((!StringUtils.isNullOrEmpty(uiTag)) && (uiTag.compareTo("closebutton") == 0)) {
            // Tags that match none of these cases are ignored.
            finish(true);
        }
    }

    // ************************************************************
    @Override
    public void challengeStartConfirmed() {
        // Confirming a challenge start closes the Crystal UI.
        finish(true);
    }

    // ************************************************************
    @Override
    public void closeUi() {
        finish(true);
    }

    // ************************************************************
    @Override
    public Context context() {
        // Gives the controller this activity as its Context.
        return this;
    }

    // ************************************************************
    public Activity currentActivity() {
        return this;
    }

    // ************************************************************
    protected GenericTableLayout currentView() {
        // Returns the same view as incomingView.
        return _incomingView;
    }

    // ************************************************************
    @Override
    public String depressedImageForButtonOrTab(ThemeDescriptionItem item, String tabId) {
        // Null means the theme's own images are used; this activity gives no per-tab override.
        return null;
    }

    // ************************************************************
    public void dialogWillDismiss(ModalView whichView) {
        _navigationBarSkinView.setEnabled(true);
    }

    // ************************************************************
    @Override
    public Rect displayArea() {
        // Dialogs and pages use the screen area left once the bars are taken out.
        return leftOverDisplayArea();
    }

    // ************************************************************
    @Override
    public void finish() {
        // Routes the platform finish through finish(boolean), so the Crystal UI is deactivated on
        // every close.
        finish(false);
    }

    // ************************************************************
    public void finish(boolean animate) {
        // Close the Crystal UI
        _navController.privateSession().deactivateCrystalUi();

        // The session deactivates the UI before the activity finishes.
        super.finish();
    }

    // ************************************************************
    protected String globalNavBarSkin() {
        // Same rule as basicNavBarSkin: only the two portrait values choose the portrait skin.
        String skinName = "globalnav_landscape";

        // Get the orientation of the device
        HardwareUtils.ScreenOrientation deviceOrientation = HardwareUtils.screenOrientation(getApplicationContext());

        if ((deviceOrientation == HardwareUtils.ScreenOrientation.Portrait) ||
                (deviceOrientation == HardwareUtils.ScreenOrientation.PortraitUpsideDown)) {
            skinName = "globalnav_portrait";
        }

        return skinName;
    }

    // ************************************************************
    @Override
    public void hideBusy() {
        // Must follow showBusy, which creates _busyView. The view is only hidden, so later
        // showBusy calls reuse it.
        _busyView.stopAnimating();
        _busyView.setVisibility(View.INVISIBLE);
    }

    // ************************************************************
    @Override
    public GenericTableLayout incomingView() {
        return _incomingView;
    }

    // ************************************************************
    @Override
    public boolean isBackButtonDelegate() {
        // This activity does not act as the back-button delegate; back reaches it through
        // onKeyDown.
        return false;
    }

    // ************************************************************
    protected Rect leftOverDisplayArea() {
        // Get the orientation of the device
        HardwareUtils.ScreenOrientation deviceOrientation = HardwareUtils.screenOrientation(getApplicationContext());

        // Screen size is read from the display metrics, while the bar sizes come from IOSUtils.
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();

        Rect displayRect;

        if (!Theming.instance().isCurrentThemeAnOriginTheme()) {
            if ((deviceOrientation == HardwareUtils.ScreenOrientation.Portrait) ||
                    (deviceOrientation == HardwareUtils.ScreenOrientation.PortraitUpsideDown)) {
                Rect navBar = IOSUtils.navigationBarPositionPortrait(this);
                int navBarHeight = navBar.bottom - navBar.top;
                // In portrait, the bar's height is taken off the bottom. For example, 720x1280
                // with a 100-pixel bar leaves Rect(0, 0, 720, 1180).
                displayRect = new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels - navBarHeight);
            } else {
                int navBarWidth = IOSUtils.navigationBarPositionLandscape(this).right;
                // In landscape, the area starts to the right of the bar's right edge and runs to
                // the full screen width and height.
                displayRect = new Rect(navBarWidth, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
            }
        } else {
            if ((deviceOrientation == HardwareUtils.ScreenOrientation.Portrait) ||
                    (deviceOrientation == HardwareUtils.ScreenOrientation.PortraitUpsideDown)) {
                Rect statusBar = IOSUtils.OriginUtils.statusBarPositionPortrait(this);
                int statusBarHeight = statusBar.bottom - statusBar.top;
                // For origin themes in portrait, the status bar's height is taken off the bottom.
                displayRect = new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels - statusBarHeight);
            } else {
                int navBarWidth = IOSUtils.OriginUtils.navigationBarPositionLandscape(this).right;
                int statusBarWidth = IOSUtils.OriginUtils.statusBarPositionLandscape(this).right;
                // For origin themes in landscape, the status bar is cut from the left and the
                // navigation bar from the right. For example, 1280x720 with an 80-pixel status bar
                // and a 100-pixel bar gives Rect(80, 0, 1180, 720).
                displayRect = new Rect(statusBarWidth, 0, displayMetrics.widthPixels - navBarWidth, displayMetrics.heightPixels);
            }
        }

        return displayRect;
    }

    // ************************************************************
    @Override
    public void loadMainUIDescription() {
        // The first call creates or reuses the description, stores it on the controller, registers
        // the controller for its URL and queues it for display. Later calls only queue it again,
        // at ImageData priority.
        if (_navController.mainNavigationBar() == null) {
            String navBarDescriptorUrl = UIDescription.UI_DESCRIPTION_FILE_GLOBAL_NAV;

            UIDescription navBarUIDescriptor = (UIDescription) _navController.privateSession().fetchManager().serverDataForUrl(navBarDescriptorUrl);

            if (navBarUIDescriptor == null) {
                navBarUIDescriptor = new UIDescription(navBarDescriptorUrl, FetchPriority.AwaitingDisplay, 0);
            }

            // Retain this for comparison when testing for data availability
            _navController.setMainNavigationBar(navBarUIDescriptor);

            // We need to know if this fetches
            NotificationCentre.sharedInstance().addObserver(navBarUIDescriptor.url(), _navController);

            // Queue the nav UI data for fetch
            _navController.privateSession().fetchManager().queueServerData(_navController.mainNavigationBar(), FetchPriority.AwaitingDisplay, 0);
        } else {
            // Already set up; queue it again at image data priority
            _navController.privateSession().fetchManager().queueServerData(_navController.mainNavigationBar(), FetchPriority.ImageData, 0);
        }
    }

    // ************************************************************
    @Override
    public ViewGroup mainView() {
        // Pages are placed in the same layout as the bars.
        return layout();
    }

    // ************************************************************
    @Override
    public SkinnedView navigationView() {
        // Holds the view most recently built by useNavBar or useOriginNavBar.
        return _navigationBarSkinView;
    }

    // ************************************************************
    @Override
    public String normalImageForButtonOrTab(ThemeDescriptionItem item, String tabId) {
        return null;
    }

    // ************************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are passed to the controller without calling the superclass.
        _navController.onActivityResult(requestCode, resultCode, data);
    }

    // ************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            // A null bundle means a fresh start. Otherwise the saved navigation state is rebuilt.
            if (null == savedInstanceState) {
                construct();
            } else {
                constructFromBundle(savedInstanceState);
            }
        } catch (IOException ex) {
            // Without its bar skin the UI cannot run, so it closes.
            DLog.error(TAG, "Error reading in skin file", ex);
            finish();
        }
    }

    // ************************************************************
    @Override
    public void onDestroy() {
        // The controller is cleaned up first, then both table views, and the layout is emptied
        // before the superclass tears down.
        _navController.cleanup();

        if (_primaryView != null) {
            _primaryView.cleanup();
        }

        if (_incomingView != null) {
            _incomingView.cleanup();
        }

        layout().removeAllViews();

        super.onDestroy();
    }

    // ************************************************************
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // The hardware back key takes the same path as a "backbutton" tag: it pops a page
                // or closes the UI.
                buttonPressed("backbutton", null, null);
            }
            // Sits inside the back case, so only the back key is reported as handled. Other keys
            // return false without reaching the superclass.
            handled = true;
        }
        return handled;
    }

    // ************************************************************
    @Override
    public void onNotification(String notificationName, Object payload) {
        // Acts only when a main bar is set, the resource is available, the name equals the bar's
        // URL and the cached data is a UIDescription. Any other notification is ignored.
        FetchManagerResourceStatus resourceStatus = NotificationUtils.resourceStatus(payload);

        if (_navController.mainNavigationBar() != null) {
            if (resourceStatus == FetchManagerResourceStatus.ResourceAvailable) {
                if (!StringUtils.isNullOrEmpty(notificationName)) {
                    if (notificationName.compareTo(_navController.mainNavigationBar().url()) == 0) {
                        AbstractServerData serverData = _navController.privateSession().fetchManager().serverDataForUrl(notificationName);
                        if (UIDescription.class.isInstance(serverData)) {
                            UIDescription resource = (UIDescription) serverData;

                            // The controller's main bar is replaced with the fetched object, so
                            // later dataAvailable checks in useNavBar and useOriginNavBar see the
                            // loaded data.
                            _navController.setMainNavigationBar(resource);

                            JSONObject jsonFlatObjectMainNavBar = resource.flatUIElement();

                            if (jsonFlatObjectMainNavBar != null) {
                                UIElement mainNavBarElement = new UIElement(jsonFlatObjectMainNavBar);

                                if (!Theming.instance(this).isCurrentThemeAnOriginTheme()) {
                                    // Update the badges
                                    _navigationBarSkinView.setUIElement(mainNavBarElement);
                                    // Invalidating makes the bar redraw with the new element's
                                    // badges.
                                    _navigationBarSkinView.invalidate();
                                } else {
                                    // Origin themes also show the element in the user view, which
                                    // was built from the same description.
                                    _originUserView.setUIElement(mainNavBarElement);
                                    _originUserView.invalidate();

                                    // Update the badges
                                    _navigationBarSkinView.setUIElement(mainNavBarElement);
                                    _navigationBarSkinView.invalidate();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // ************************************************************
    @Override
    public void onResume() {
        super.onResume();

        // Switch to full screen after a short delay
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Full screen is applied 1000 ms after each resume through _handler, which was
                // created along with the activity.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }, 1000);
    }

    // ************************************************************
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the parent's state
        super.onSaveInstanceState(outState);

        // Marks the bundle as belonging to this activity.
        outState.putString("uitype", "globalnavigationactivity");

        // Read back under the same key in constructFromBundle to rebuild the controller.
        outState.putSerializable("navigationcontrollerstate", _navController.currentState());

        // This field is assigned only in constructFromBundle, so after a fresh construct() it
        // saves its initial false.
        outState.putBoolean("iscurrentthemeanorigintheme", _isCurrentThemeAnOriginTheme);

        // Restores which bar to build after recreation.
        outState.putBoolean("isbasicnav", _showBasicNav);
    }

    // ************************************************************
    public void openTab(String tabId) {

        // The tab id is used directly as the path. For example, "tabs/a" gives CRYSTAL_SERVER +
        // "/ui/tabs/a".
        String canoniseUrl = ServerUtils.CRYSTAL_SERVER + "/ui/" + tabId;

        // Uses cached data when present; otherwise a new description at display priority is
        // pushed.
        UIDescription tabDescription = (UIDescription) _navController.privateSession().fetchManager().serverDataForUrl(canoniseUrl);

        if (tabDescription == null) {
            tabDescription = new UIDescription(canoniseUrl, FetchPriority.AwaitingDisplay, 0);
        }

        // Push the tab's UI description into the navigation controller
        _navController.pushView(tabDescription, false, false);
    }

    // ************************************************************
    @Override
    public void poppedView() {
    }

    // ************************************************************
    @Override
    public void pushedView() {
    }

    // ************************************************************
    @Override
    public boolean requiresOriginLayout() {
        // Asks Theming on each call rather than reading the cached field.
        return Theming.instance(this).isCurrentThemeAnOriginTheme();
    }

    // ************************************************************
    @Override
    public void setIncomingView(GenericTableLayout incomingView) {
        // Kept for incomingView and currentView, and cleaned up in onDestroy.
        _incomingView = incomingView;
    }

    // ************************************************************
    @Override
    public boolean shouldAddBackBarToUiDescription() {
        // Returns false: back is handled by onKeyDown and the "backbutton" tag in buttonPressed.
        return false;
    }

    // ************************************************************
    @Override
    public boolean shouldShowDialog() {
        return true;
    }

    // ************************************************************
    @Override
    public void showBusy() {
        // The busy view is created and added once, then reused by later calls and by hideBusy.
        if (_busyView == null) {
            _busyView = Theming.instance(this).getBusyView(this);
            layout().addView(_busyView);
        }
        Size busyViewImageSize = _busyView.bitmapDimensions();

        // Centres the indicator's bitmap size in the area left by the bars, using margins from the
        // top-left of the layout.
        Point centredPosition = NavigationController.centreRectInRect(leftOverDisplayArea(), new Rect(0, 0, busyViewImageSize.width(), busyViewImageSize.height()));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(busyViewImageSize.width(), busyViewImageSize.height());
        layoutParams.setMargins(centredPosition.x, centredPosition.y, 0, 0);
        _busyView.setLayoutParams(layoutParams);

        _busyView.setVisibility(View.VISIBLE);
        // Brought to the front so it draws over the bars and pages added after it.
        layout().bringChildToFront(_busyView);
        _busyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves touches unconsumed, so views beneath still receive them.
                return false;
            }
        });
        _busyView.startAnimating();
    }

    // ************************************************************
    @Override
    @SuppressWarnings("SuspiciousNameCombination")
    public void useOriginNavBar(boolean basicNav) throws IOException {
        // Removes the plain bar and both origin views, so calling this again, or after useNavBar,
        // leaves one set of views.
        removeExistingOriginBarsAndSkins();

        String navBarSkinName = "";
        String navBarLeftBackgroundSkinName = "";
        String navBarRightBackgroundSkinName = "";

        // Get the orientation of the device
        HardwareUtils.ScreenOrientation deviceOrientation = HardwareUtils.screenOrientation(this);

        // The skin names test for the landscape values; every other orientation, portrait or not,
        // gets the portrait skins.
        if (!basicNav) {
            if ((deviceOrientation == HardwareUtils.ScreenOrientation.LandscapeLeft) ||
                    (deviceOrientation == HardwareUtils.ScreenOrientation.LandscapeRight)) {
                navBarSkinName = "globalnav_landscape";
                navBarLeftBackgroundSkinName = "globalbackground_landscape";
                navBarRightBackgroundSkinName = "globalstatusbar_landscape";
            } else {
                navBarSkinName = "globalnav_portrait";
                navBarLeftBackgroundSkinName = "globalbackground_portrait";
                navBarRightBackgroundSkinName = "globalstatusbar_portrait";
            }
        } else {
            if ((deviceOrientation == HardwareUtils.ScreenOrientation.LandscapeLeft) ||
                    (deviceOrientation == HardwareUtils.ScreenOrientation.LandscapeRight)) {
                navBarSkinName = "basicnav_landscape";
                navBarLeftBackgroundSkinName = "basicbackground_landscape";
                navBarRightBackgroundSkinName = "basicstatusbar_landscape";
            } else {
                navBarSkinName = "basicnav_portrait";
                navBarLeftBackgroundSkinName = "basicbackground_portrait";
                navBarRightBackgroundSkinName = "basicstatusbar_portrait";
            }
        }

        // Get the nav desc
        JSONObject navigationBarFlatUiElementObject;

        // As in useNavBar, the element is built only when the main description already has data;
        // otherwise the user view starts without one.
        UIElement navBarUIElement = null;
        if (_navController.mainNavigationBar() != null) {
            if (_navController.mainNavigationBar().dataAvailable()) {
                if ((navigationBarFlatUiElementObject = _navController.mainNavigationBar().flatUIElement()) != null) {
                    navBarUIElement = new UIElement(navigationBarFlatUiElementObject);
                }
            }
        }

        Theming theming = Theming.instance(this);

        ThemeDescription leftButtonSkinViewDescription = null;
        ThemeDescription rightButtonSkinViewDescription = null;

        // If any skin file fails to load, no views are built and the caller gets the error, as
        // from useNavBar.
        try {
            // All three skins load before any view is built. A failure is logged and rethrown, so
            // no partial set of views is added.
            leftButtonSkinViewDescription = theming.getSkinDescription(navBarLeftBackgroundSkinName);
            rightButtonSkinViewDescription = theming.getSkinDescription(navBarRightBackgroundSkinName);
            this._navigationSkin = theming.getSkinDescription(navBarSkinName);
        } catch (IOException ex) {
            DLog.error(TAG, "Error reading in skin file", ex);
            throw ex;
        }

        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();

        RelativeLayout.LayoutParams leftButtonSkinViewLayoutParams;
        RelativeLayout.LayoutParams rightButtonSkinViewLayoutParams;
        RelativeLayout.LayoutParams navigationSkinViewLayoutParams;

        // The layout tests for the portrait values instead; every other orientation takes the
        // landscape layout.
        if ((deviceOrientation == HardwareUtils.ScreenOrientation.Portrait) ||
                (deviceOrientation == HardwareUtils.ScreenOrientation.PortraitUpsideDown)) {
            leftButtonSkinViewLayoutParams = new RelativeLayout.LayoutParams(IOSUtils.OriginUtils.backgroundPositionPortrait(this).right, IOSUtils.OriginUtils.backgroundPositionPortrait(this).bottom);
            // The background is sized from the rectangle's right and bottom edges and aligned to
            // the screen bottom, as the plain bar is in useNavBar.
            leftButtonSkinViewLayoutParams.setMargins(0, displayMetrics.heightPixels - IOSUtils.OriginUtils.backgroundPositionPortrait(this).bottom, 0, 0);

            navigationSkinViewLayoutParams = new RelativeLayout.LayoutParams(IOSUtils.OriginUtils.navigationBarPositionPortrait(this).width(), IOSUtils.OriginUtils.navigationBarPositionPortrait(this).height());
            // For example, heightPixels 1280 and a bar height of 120 give a top margin of 1160, so
            // the bar sits flush with the bottom.
            navigationSkinViewLayoutParams.setMargins(0, displayMetrics.heightPixels - IOSUtils.OriginUtils.navigationBarPositionPortrait(this).height(), 0, 0);

            rightButtonSkinViewLayoutParams = new RelativeLayout.LayoutParams(IOSUtils.OriginUtils.statusBarPositionPortrait(this).width(), IOSUtils.OriginUtils.statusBarPositionPortrait(this).height());
            // The status bar's top margin uses the rectangle's bottom edge, while its size uses
            // width and height.
            rightButtonSkinViewLayoutParams.setMargins(0, displayMetrics.heightPixels - IOSUtils.OriginUtils.statusBarPositionPortrait(this).bottom, 0, 0);
        } else {
            leftButtonSkinViewLayoutParams = new RelativeLayout.LayoutParams(IOSUtils.OriginUtils.backgroundPositionLandscape(this).width(), IOSUtils.OriginUtils.backgroundPositionLandscape(this).height());
            // In landscape, the background is aligned to the screen bottom by its height.
            leftButtonSkinViewLayoutParams.setMargins(0, displayMetrics.heightPixels - IOSUtils.OriginUtils.backgroundPositionLandscape(this).height(), 0, 0);

            navigationSkinViewLayoutParams = new RelativeLayout.LayoutParams(IOSUtils.OriginUtils.navigationBarPositionLandscape(this).width(), IOSUtils.OriginUtils.navigationBarPositionLandscape(this).height());
            // The bar is pushed to the right edge. For example, widthPixels 1280 and a width of
            // 100 give a left margin of 1180.
            navigationSkinViewLayoutParams.setMargins(displayMetrics.widthPixels - IOSUtils.OriginUtils.navigationBarPositionLandscape(this).width(), 0, 0, 0);

            // No margins are set, so the status bar sits at the layout's top-left.
            rightButtonSkinViewLayoutParams = new RelativeLayout.LayoutParams(IOSUtils.OriginUtils.statusBarPositionLandscape(this).width(), IOSUtils.OriginUtils.statusBarPositionLandscape(this).height());
        }

        // The background gets no element and no delegate. Only the user view and the bar report
        // presses to this activity.
        _originBackground = new ForcedSizeSkinnedView(this, null, leftButtonSkinViewDescription, null, false, leftButtonSkinViewLayoutParams);
        _originUserView = new SkinnedView(this, navBarUIElement, rightButtonSkinViewDescription, null, false, rightButtonSkinViewLayoutParams);
        _originUserView.setDelegate(this);

        _navigationBarSkinView = new SkinnedView(this, null, _navigationSkin, null, false, navigationSkinViewLayoutParams);
        _navigationBarSkinView.setDelegate(this);

        // Added in this order, so the bar draws above the user view and the user view above the
        // background.
        layout().addView(_originBackground);
        layout().addView(_originUserView);
        layout().addView(_navigationBarSkinView);
    }

    // ************************************************************
    @Override
    public RelativeLayout viewToActOn() {
        // Pages, dialogs and bars all use the single layout from the base activity.
        return layout();
    }

    // ************************************************************
    @Override
    public RelativeLayout viewToShowDialogIn() {
        return viewToActOn();
    }

    // ************************************************************
    @Override
    public void willDisplayIncomingPushNotice(String noticeTitle, String noticeMessage, String buttonText) {
        // The bar is disabled while a notice is shown and re-enabled by the modal's button or
        // dismissal callback.
        _navigationBarSkinView.setEnabled(false);
    }

    // ************************************************************
    @Override
    public void willPopView() {
    }

    // ************************************************************
    @Override
    public void willPopView(UIDescription wrapUiDescription) {
    }

    // ************************************************************
    @Override
    public void willPushView(UIDescription wrappedUiDescription) {
    }

    // ************************************************************
    @Override
    public void willPushViewAsResultOfListItemSelected(UIDescription wrapperUiDescription) {
    }

    // ************************************************************
    @Override
    public void willShowModalInternetConnectionErrorDialog() {
        // Each modal dialog disables the bar until buttonPressed or dialogWillDismiss re-enables
        // it.
        _navigationBarSkinView.setEnabled(false);
    }

    // ************************************************************
    @Override
    public void willShowModalOneButtonDialog(String whichHeaderText, String whichBodyText, String whichButtonText, boolean isSticky) {
        // Disabled here as for every modal; the sticky flag does not change it.
        _navigationBarSkinView.setEnabled(false);
    }

    // ************************************************************
    @Override
    public void willShowModalTwoButtonDialog(String whichHeaderText, String whichBodyText, String whichAffirmative, String whichNegative, UIElement jsonFlatUiElements) {
        // Same rule as the other dialogs: the bar stays disabled until the dialog reports a press
        // or dismissal.
        _navigationBarSkinView.setEnabled(false);
    }
}
