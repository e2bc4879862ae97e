/*
 * Shows a skinned column of tabs on the session's active layout and, beside the pressed tab, a
 * bordered 320-pixel-wide content overlay with a pointing arrow, plus a busy panel with a spinner
 * while a page loads. The outer class owns one inner layout at a time and meets the save/restore
 * contract by writing the navigation controller state, the pull-tab state and the pressed tab's
 * rectangle into a Bundle. The inner layout is the navigation controller's delegate: the
 * controller calls showBusy, setIncomingView and hideBusy as pages load, and the inner places
 * those views from _buttonPressedRect, which tab presses and the activation methods set
 * beforehand. The login handler's first-activation-today flag picks the skin: the basic one with a
 * splash tab when set, otherwise the full one plus a fetch of the global navigation description.
 * Once cleanup runs, the shared _isCleanedUp flag makes late hideBusy and onNotification calls
 * return at once.
 */
package com.velteno.crystal.ui.viewgroups.padTab;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.velteno.crystal.serverdata.UIDescription;
import com.velteno.crystal.serverdata.UIElement;
import com.velteno.crystal.ui.restorable.IRestorableUi;
import com.velteno.crystal.ui.skinning.SkinnedView;
import com.velteno.crystal.ui.theming.ThemeDescription;
import com.velteno.crystal.ui.theming.ThemeDescriptionItem;
import com.velteno.crystal.ui.theming.Theming;
import com.velteno.crystal.ui.theming.interfaces.ISkinnedViewDelegate;
import com.velteno.crystal.ui.viewgroups.GenericTableLayout;
import com.velteno.crystal.ui.viewgroups.ModalView;
import com.velteno.crystal.ui.viewgroups.pullTab.PullTab;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.NotificationUtils;
import com.velteno.crystal.utils.Size;
import com.velteno.crystal.utils.StringUtils;
import com.velteno.crystal.views.BusyView;

import java.io.IOException;

import org.json.JSONObject;

public class PadTab implements IRestorableUi {

    /**
     * Null after detachFromView until restoreStateFromBundle builds a new one; ui(),
     * wantsToSaveState() and navigationController() all read it.
     */
    private PadTab.PadTabInner _inner = null;
    /**
     * Set by PadTabInner.cleanup(), so hideBusy and onNotification on a cleaned-up instance return
     * at once. restoreStateFromBundle clears it for the inner it builds again.
     */
    private boolean _isCleanedUp = false;

    /**
     * Building the inner also creates its navigation controller and registers it with the session,
     * so the session's controller changes as soon as a PadTab is constructed.
     */
    public PadTab() {
        _inner = new PadTab.PadTabInner(PrivateSession.sharedInstance().context());
    }

    /**
     * An IOException from loading a skin is dropped; since useNavBar throws before attachTabs
     * reaches addView, the inner is then not added to the layout.
     */
    public void attachToView() {
        try {
            _inner.attachTabs(PrivateSession.sharedInstance().activeLayout());
        } catch (IOException ex) {
        }
    }

    /**
     * The inner is removed from the layout and cleaned up before the session's controller
     * reference is cleared; setState afterwards only resets the field. Passing false keeps the
     * session UI active, which restoreStateFromBundle does. A second call does nothing because
     * _inner is then null.
     */
    public void detachFromView(boolean deactivateUi) {
        if (_inner != null) {
            PrivateSession.sharedInstance().activeLayout().removeView(_inner);
            _inner.cleanup();

            PrivateSession.sharedInstance().setNavController(null);
            _inner.setState(PullTab.PullTabState.Bottom);

            if (deactivateUi) {
                PrivateSession.sharedInstance().deactivateCrystalUi();
            }

            _inner = null;
        }
    }

    /**
     * A non-static inner class, so it can read the outer _inner and _isCleanedUp and reach the
     * outer detachFromView through closeUi.
     */
    public class PadTabInner extends RelativeLayout implements INavigationControllerDelegate, ISkinnedViewDelegate {
        /**
         * One nine-patch drawable, shown both by the content border view and by the busy border
         * view.
         */
        private NinePatchDrawable _border = null;
        private ImageView _borderView = null;
        private ImageView _busyBorderView = null;

        private BitmapDrawable _arrow = null;
        private ImageView _arrowView = null;
        /**
         * Only Top lets shouldShowDialog return true; the touch listener sets Middle and
         * detachFromView sets Bottom.
         */
        private PullTab.PullTabState _pullTabState = PullTab.PullTabState.Bottom;
        private final String PAD_NAV_SKIN_DESCRIPTION_FILE = "padnav_left";
        private final String PAD_NAV_SKIN_DESCRIPTION_BASIC_FILE = "padnav_basic_left";
        private ThemeDescription _tabViewSkin = null;
        private SkinnedView _tabView = null;
        private GenericTableLayout _contentView = null;
        /**
         * Frame of the last pressed or selected tab in the skin's unscaled coordinates. moveArrow,
         * showBusySkin and fitBorderToContent all position from it, so it must be set before any
         * of them runs.
         */
        private Rect _buttonPressedRect = null;
        /**
         * Package-visible so the outer restoreStateFromBundle and saveStateToBundle can replace
         * and read it; cleanup sets it to null.
         */
        NavigationController _navController = null;

        /**
         * Stays null if the progress skin fails to load in the constructor, and then showBusySkin
         * builds no busy panel.
         */
        private ThemeDescription _busySkin = null;
        private SkinnedView _busyView = null;
        /**
         * Kept so later showBusySkin calls can move the existing busy panel by changing these
         * margins.
         */
        private RelativeLayout.LayoutParams _busyLayoutParams = null;
        private RelativeLayout.LayoutParams _spinnerLayoutParams = null;
        private BusyView _spinner = null;
        /**
         * Width in pixels of the content overlay, used as its layout width and to extend the
         * border rectangle used for the overlap check.
         */
        private final float OVERLAY_WIDTH = 320.0f;

        /**
         * Places the arrow with its left edge on the pressed tab's right edge and its vertical
         * centre on the tab's centre. Example: tab top 100 and height 40 give centre 120, so a
         * 20-pixel-high arrow gets a top margin of 110. Needs _arrow, _arrowView and
         * _buttonPressedRect, which useNavBar and the tab-selection paths set.
         */
        private void moveArrow() {
            float buttonCentreY = (_buttonPressedRect.height() / 2.0f) + _buttonPressedRect.top;
            float arrowHeight = _arrow.getIntrinsicHeight();
            float arrowWidth = _arrow.getIntrinsicWidth();
            float rectX = _buttonPressedRect.right;

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) arrowWidth, (int) arrowHeight);
            params.setMargins((int) rectX, (int) (buttonCentreY - arrowHeight / 2.0f), 0, 0);
            _arrowView.setVisibility(VISIBLE);
            bringChildToFront(_arrowView);
            _arrowView.setLayoutParams(params);
        }

        private void showBusySkin(Rect destRect) {
            // show busy skin
            if (_busySkin != null && _busyView == null) {
                Size size = _busySkin.unscaledViewSize();
                float busyWidth = size.width();
                float busyHeight = size.height();
                _busyLayoutParams = new LayoutParams((int) busyWidth, (int) busyHeight);

                _busyView = new SkinnedView(getContext(), null, _busySkin, null, false, _busyLayoutParams);
                // The border image fills the panel, so it scales with the panel's unscaled skin
                // size.
                _busyView.addView(_busyBorderView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

                addView(_busyView);

                Context ctx = getContext();

                _spinner = Theming.instance(ctx).getBusyView(ctx);
                Size spinnerSize = _spinner.bitmapDimensions();

                Rect busyViewRect = new Rect(0, 0, (int) busyWidth, (int) busyHeight);
                Rect spinnerRect = new Rect(0, 0, spinnerSize.width(), spinnerSize.height());

                // The returned point becomes the spinner's top-left margin inside the panel.
                Point p = NavigationController.centreRectInRect(busyViewRect, spinnerRect);
                _spinnerLayoutParams = new LayoutParams(spinnerSize.width(), spinnerSize.height());
                _spinnerLayoutParams.setMargins(p.x, p.y, 0, 0);
                _spinner.setLayoutParams(_spinnerLayoutParams);
                _busyView.addView(_spinner);

                _spinner.setVisibility(VISIBLE);
                _spinner.startAnimating();
            }

            // Runs on every call: the panel goes one arrow-width to the right of destRect.left +
            // destRect.right and is centred vertically on destRect. Example: tab (0, 100, 60,
            // 140), a 12-pixel arrow and an 80-pixel-high panel give margins (72, 80), since the
            // centre is 120 and the half height 40.
            int pad = _arrow.getIntrinsicWidth();
            float busyHalfHeight = (_busySkin.unscaledViewSize().height() / 2.0f);
            float centreY = destRect.top + destRect.height() / 2.0f;
            float destRight = destRect.left + destRect.right;

            bringChildToFront(_busyView);

            // This params object is the one the panel was added with, so the new margins take
            // effect when the layout next runs.
            _busyLayoutParams.setMargins(pad + (int) destRight, (int) (centreY - busyHalfHeight), 0, 0);
            _busyView.setVisibility(VISIBLE);

            moveArrow();
            _arrowView.setVisibility(VISIBLE);
        }

        private void hideBusySkin() {
            if (_busyView != null) {
                _busyView.setVisibility(INVISIBLE);
            }
        }

        /**
         * Re-enables the pad and its direct children only; deeper descendants keep whatever
         * enabled state they had.
         */
        private void setEverythingEnabled() {
            setEnabled(true);
            int count = getChildCount();

            for (int i = 0; i < count; i++) {
                getChildAt(i).setEnabled(true);
            }
        }


        /**
         * Builds a service URL from the tab's href in the current skin; tabId must exist in
         * _tabViewSkin.
         */
        private String tabUrlStringForTabId(String tabId) {
            return ServerUtils.CRYSTAL_SERVER + "/service/" + _tabViewSkin.get(tabId).href();
        }

        /**
         * Rebuilds the tab strip from the named skin description, using the current main
         * navigation bar's flattened element, if one exists, as the strip's UI spec. The old strip
         * and arrow are removed first so repeated calls do not stack views. If getSkinDescription
         * throws, that happens after the removal, leaving the pad with no strip, no arrow and
         * _tabView null.
         */
        private void useNavBar(String skinDescFileName) throws IOException {
            setState(PullTab.PullTabState.Top);

            UIElement globalNavSpec = null;

            if (_navController.mainNavigationBar() != null) {
                globalNavSpec = new UIElement(_navController.mainNavigationBar().flatUIElement());
            }

            // remove any existing tabView and arrow
            if (_tabView != null) {
                removeView(_tabView);
                _tabView.cleanup();
                _tabView = null;
            }

            if (_arrowView != null) {
                removeView(_arrowView);
                _arrowView = null;
            }

            _tabViewSkin = Theming.instance().getSkinDescription(skinDescFileName);
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(_tabViewSkin.unscaledViewSize().width(), _tabViewSkin.unscaledViewSize().height());
            _tabView = new SkinnedView(getContext(), globalNavSpec, _tabViewSkin, null, false, p);
            _tabView.setDelegate(this);

            addView(_tabView);

            // Border and arrow drawables are looked up by name in the package given by
            // gamePackageName.
            int borderResId = getContext().getResources().getIdentifier("overlay_border", "drawable", PrivateSession.sharedInstance().gamePackageName());

            _border = (NinePatchDrawable) getContext().getResources().getDrawable(borderResId);
            _borderView = new ImageView(getContext());
            _borderView.setScaleType(ImageView.ScaleType.FIT_XY);
            _borderView.setImageDrawable(_border);


            // A second ImageView on the same drawable, because a view can have only one parent and
            // the busy panel needs its own border.
            _busyBorderView = new ImageView(getContext());
            _busyBorderView.setScaleType(ImageView.ScaleType.FIT_XY);
            _busyBorderView.setImageDrawable(_border);


            int arrowResId = getContext().getResources().getIdentifier("overlay_arrow", "drawable", PrivateSession.sharedInstance().gamePackageName());


            _arrow = (BitmapDrawable) getContext().getResources().getDrawable(arrowResId);
            _arrowView = new ImageView(getContext());
            _arrowView.setImageDrawable(_arrow);
            // Hidden until a tab press, showBusySkin or hideBusy makes it visible.
            _arrowView.setVisibility(INVISIBLE);
            addView(_arrowView);

            _tabView.setBadgesEnabled(true);

            // A pending preload tab takes priority over the controller's current tab.
            String requestedTabId = _navController.preloadTab();
            if (StringUtils.isNullOrEmpty(requestedTabId)) {
                requestedTabId = _navController.currentTab();
            }
            _tabView.setSelectedTab(requestedTabId);
        }

        /**
         * Returns zero when the rectangle lies within the display height. When its bottom is past
         * the display it returns the negative excess, e.g. display 800 and bottom 850 give -50;
         * when its top is above zero it returns that negative top. Only the vertical axis is
         * checked.
         */
        private int amountOfDisplayOverlapOfTableView(Rect tableViewRect) {
            int amount = 0;
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

            if (tableViewRect.bottom > dm.heightPixels) {
                amount = dm.heightPixels - tableViewRect.bottom;
            } else if (tableViewRect.top < 0) {
                amount = tableViewRect.top;
            }

            return amount;
        }

        public PadTabInner(Context context) {
            super(context);

            // The controller is registered with the session at once; restoreStateFromBundle
            // replaces it on the inner it builds.
            _navController = new NavigationController(this);
            PrivateSession.sharedInstance().setNavController(_navController);

            try {
                _busySkin = Theming.instance().getSkinDescription("progress_indicator_big_noback");
            } catch (IOException ex) {
                ex.printStackTrace();

            }


            // Runs for touches that no child consumes, since the layout's own listener only sees
            // events left unhandled by its children.
            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (DLog.isDebugLoggingEnabled()) {
                        DLog.debug("PadTab", "Pad tab received touch event");
                    }
                    // A press collapses the pad: overlay, arrow and busy panel are hidden, dialogs
                    // and history cleared, current tab and UI description dropped, and the state
                    // set to Middle, so shouldShowDialog then returns false.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        // Goes through the outer _inner, which is null once detachFromView has
                        // run.
                        if (_inner != null) {

                            if (_inner._contentView != null) {
                                _inner._contentView.setVisibility(INVISIBLE);
                            }

                            if (_inner._arrowView != null) {
                                _inner._arrowView.setVisibility(INVISIBLE);
                            }

                            if (_inner._busyView != null) {
                                _inner._busyView.setVisibility(INVISIBLE);
                            }
                        }

                        _navController.removeModalDialogs(viewToShowDialogIn());
                        _navController.clearHistory();
                        _navController.setCurrentTab(null, null);
                        _navController.setCurrentUIDescription(null);
                        setState(PullTab.PullTabState.Middle);

                        if (_tabView != null) {
                            _tabView.clearSelectedTab();
                        }
                    }
                    // Returning false leaves the event unconsumed, so the layout's normal touch
                    // handling still runs.
                    return false;
                }
            });
        }

        /**
         * Called by the navigation controller when content is ready. The cleanup check comes first
         * because fitBorderToContent reads _contentView, which cleanup sets to null.
         */
        @Override
        public void hideBusy() {

            if (PadTab.this._isCleanedUp) return;

            fitBorderToContent();

            // Only the first call after showBusy swaps the busy panel for the content, since
            // hideBusySkin hides the panel; later calls just re-fit and re-layout.
            if (_busyView.getVisibility() == VISIBLE) {

                hideBusySkin();

                // Stays 0, a fully transparent colour, if the master theme cannot be read.
                int tableBackgroundColour = 0;

                try {
                    tableBackgroundColour = Theming.instance().masterTheme().tableBackgroundColour();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                _contentView.setBackgroundColor(tableBackgroundColour);
                _contentView.inner().setBackgroundColor(tableBackgroundColour);
                // willPushView and willPopView take the border off, so it is added again on each
                // swap with a 6-pixel inset passed for every side.
                _contentView.addBorder(_borderView, 6, 6, 6, 6);
                _contentView.setVisibility(VISIBLE);

                // attach the config view
                if (_contentView.getParent() == null) {
                    addView(_contentView);
                }

                bringChildToFront(_contentView);

                _arrowView.setVisibility(VISIBLE);

                bringChildToFront(_arrowView);
            }
            // forceLayout together with requestLayout makes the params set by fitBorderToContent
            // apply on the next layout pass.
            _contentView.forceLayout();
            _contentView.requestLayout();
        }

        /**
         * Places the busy panel beside whichever tab was last pressed or selected.
         */
        @Override
        public void showBusy() {
            showBusySkin(_buttonPressedRect);
        }

        /**
         * Prefers the visible content overlay, then the visible busy panel, otherwise the whole
         * pad, and returns that view's frame in this layout's coordinates.
         */
        public Rect areaToShowDialogIn() {
            View v = this;
            if (_contentView != null && _contentView.getVisibility() == VISIBLE)
                v = _contentView;
            else if (_busyView != null && _busyView.getVisibility() == VISIBLE) {
                v = _busyView;
            }
            return new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        }

        public void activateBasicNavBar() {
            activateBasicNavBar(ServerUtils.CRYSTAL_SERVER + "/service/logout");
        }

        /**
         * Shows the splash page in the basic strip. The nav controller stops observing url before
         * the page is pushed; a cached description for url is reused, otherwise a new one awaiting
         * display is created. The splash tab's skin frame becomes the pressed rectangle before the
         * push so busy and content views line up with it.
         */
        public void activateBasicNavBar(String url) {
            PrivateSession.sharedInstance().loginHandler().setIsFirstUiActivationToday(true);

            try {
                useNavBar(PAD_NAV_SKIN_DESCRIPTION_BASIC_FILE);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            _tabView.setSelectedTab("splashtab", true);

            NotificationCentre.sharedInstance().removeObserver(url, _navController);
            UIDescription description = (UIDescription) _navController.privateSession().fetchManager().serverDataForUrl(url);

            if (description == null) {
                description = new UIDescription(url, FetchPriority.AwaitingDisplay, 0);
            }

            ThemeDescriptionItem themeItem = _tabViewSkin.get("splashtab");

            int left = themeItem.unscaledX();
            int right = left + themeItem.unscaledWidth();
            int top = themeItem.unscaledY();
            int bottom = top + themeItem.unscaledHeight();

            _buttonPressedRect = new Rect(left, top, right, bottom);
            _navController.pushView(description, false, false);

            // Fetching starts from a posted runnable, so it runs on a later pass of the UI
            // thread's message loop, after the push has returned.
            post(new Runnable() {
                public void run() {
                    _navController.privateSession().fetchManager().startFetching();
                }
            });
        }

        /**
         * Shows tabId's page in the full strip. The first-activation flag is set to true, and an
         * empty navBarUrl falls back to the tab's href URL; tabId must exist in the skin, as its
         * frame is read. A cached description for the URL is reused when present. Ends by making
         * sure the global navigation description is fetched.
         */
        public void activateGlobalNavBar(boolean fromOtherUi, String tabId, String navBarUrl) {

            try {
                useNavBar(PAD_NAV_SKIN_DESCRIPTION_FILE);
            } catch (IOException ex) {
                if (DLog.isInfoLoggingEnabled()) {
                    DLog.info("PadTab", "Error reading in skin description file " + PAD_NAV_SKIN_DESCRIPTION_FILE, ex);
                }
            }

            PrivateSession.sharedInstance().loginHandler().setIsFirstUiActivationToday(true);

            if (DLog.isInfoLoggingEnabled()) {
                DLog.info("PadTab", "activateGlobalNavBar, requesting tab " + tabId);
            }

            ThemeDescriptionItem themeItem = _tabViewSkin.get(tabId);

            int left = themeItem.unscaledX();
            int right = left + themeItem.unscaledWidth();
            int top = themeItem.unscaledY();
            int bottom = top + themeItem.unscaledHeight();

            _buttonPressedRect = new Rect(left, top, right, bottom);

            String targetUrl = navBarUrl;
            if (StringUtils.isNullOrEmpty(targetUrl)) {
                targetUrl = tabUrlStringForTabId(tabId);
            }


            UIDescription description = (UIDescription) _navController.privateSession().fetchManager().serverDataForUrl(targetUrl);

            if (description == null) {
                description = new UIDescription(targetUrl, FetchPriority.AwaitingDisplay, 0);
            }

            // the first-activation flag is only cleared when not coming from another UI
            if (!fromOtherUi) {
                PrivateSession.sharedInstance().loginHandler().setIsFirstUiActivationToday(false);
            }


            // History is cleared before the push so the new page starts a fresh stack.
            _navController.clearHistory();
            _navController.pushView(description, false, false);
            setState(PullTab.PullTabState.Top);
            _tabView.setSelectedTab(tabId);
            loadMainUIDescription();
        }

        /**
         * Picks the skin from the first-activation flag, adds the pad over the whole layout and,
         * when a preload tab is pending, opens it. On first activation any requested tab is
         * replaced by the splash tab and its URL, and the preload entry is left in place;
         * otherwise an unknown tab falls back to profiletab and the preload entry is cleared.
         */
        public void attachTabs(RelativeLayout layoutView) throws IOException {
            boolean isFirst = PrivateSession.sharedInstance().loginHandler().isFirstUiActivationToday();
            // The flag is written back with the value just read.
            PrivateSession.sharedInstance().loginHandler().setIsFirstUiActivationToday(isFirst);

            if (isFirst) {
                useNavBar(PAD_NAV_SKIN_DESCRIPTION_BASIC_FILE);
            } else {
                useNavBar(PAD_NAV_SKIN_DESCRIPTION_FILE);
                loadMainUIDescription();
            }

            // Added after useNavBar, so a skin that fails to load leaves the layout untouched.
            layoutView.addView(this, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

            String requestedTabId = _navController.preloadTab();
            if (!StringUtils.isNullOrEmpty(requestedTabId)) {
                String requestedUrl = _navController.preloadUrl();
                ThemeDescriptionItem tabItem = null;

                if (!isFirst) {
                    tabItem = _tabViewSkin.get(requestedTabId);
                    if (tabItem == null) {
                        tabItem = _tabViewSkin.get("profiletab");
                    }
                    _navController.setPreloadTab(null, null);
                } else {
                    requestedTabId = "splashtab";
                    requestedUrl = tabUrlStringForTabId("splashtab");
                    tabItem = _tabViewSkin.get("splashtab");
                }

                _tabView.setSelectedTab(tabItem.id());

                int left = tabItem.unscaledX();
                int top = tabItem.unscaledY();
                int right = left + tabItem.unscaledWidth();
                int bottom = top + tabItem.unscaledHeight();

                _buttonPressedRect = new Rect(left, top, right, bottom);

                // With the profiletab fallback the URL still comes from the preload URL, or from
                // the requested tab's href only if the skin contains that id; otherwise it stays
                // empty.
                if (StringUtils.isNullOrEmpty(requestedUrl)) {
                    if (_tabViewSkin.containsTab(requestedTabId)) {
                        requestedUrl = tabUrlStringForTabId(requestedTabId);
                    }
                }

                setState(PullTab.PullTabState.Top);
                _navController.pushPullTabViewInTab(requestedUrl, true);
            }
        }

        /**
         * Dispatches taps from the strip by type; type must be non-null, as compareTo is called on
         * it. For a tab, the pressed frame is stored before the push so showBusy, hideBusy and
         * moveArrow position against the new tab, and usage is logged for the controller's current
         * tab when it is non-null.
         */
        @Override
        public void buttonPressed(String id, String type, String href) {
            boolean isTab = (type.compareTo("tab") == 0);
            boolean isButton = (type.compareTo("button") == 0);
            if (isTab == true) {
                ThemeDescriptionItem tab = _tabViewSkin.get(id);

                float left = tab.unscaledX();
                float right = left + tab.unscaledWidth();
                float top = tab.unscaledY();
                float bottom = top + tab.unscaledHeight();

                _buttonPressedRect = new Rect((int) left, (int) top, (int) right, (int) bottom);
                _navController.setCurrentTab(id);
                _tabView.setDepressedButton(id, true);

                _navController.clearHistory();

                if (_navController.currentTab() != null) {
                    PrivateSession.sharedInstance().dataStore().logUsageDataForTabActivated(_navController.currentTab());
                }

                // The href is read for the controller's current tab rather than for id directly.
                String targetUrl = _tabViewSkin.get(_navController.currentTab()).href();
                _navController.pushPullTabViewInTab(targetUrl, false);
                setState(PullTab.PullTabState.Top);
                moveArrow();

            } else if (isButton == true) {
                // backbutton pops when peekHistoryItem(1) returns an item and otherwise closes the
                // UI; closebutton closes it; any other id or type does nothing.
                if (!StringUtils.isNullOrEmpty(id) && id.compareTo("backbutton") == 0) {

                    if (_navController.peekHistoryItem(1) != null)
                        _navController.popView();
                    else
                        closeUi();
                } else if (!StringUtils.isNullOrEmpty(id) && id.compareTo("closebutton") == 0) {
                    closeUi();
                }
            }
        }

        /**
         * Runs when a modal view's button is pressed, whatever the id, and re-enables the content
         * overlay, the pad and each of its direct children.
         */
        public void buttonPressed(ModalView view, String id) {
            if (_contentView != null) {
                _contentView.setEnabled(true);
                _contentView.setClickable(true);
            }
            
            setEverythingEnabled();
            setEnabled(true);
        }

        /**
         * Returns null for every item and name.
         */
        @Override
        public String depressedImageForButtonOrTab(ThemeDescriptionItem item, String buttonOrTabName) {
            return null;
        }

        @Override
        public String normalImageForButtonOrTab(ThemeDescriptionItem item, String buttonOrTabName) {
            return null;
        }

        /**
         * Table background colour of the master theme, or 0 when it cannot be read.
         */
        @Override
        public int backgroundColour() {
            int backgroundColour = 0;

            try {
                backgroundColour = Theming.instance(getContext()).masterTheme().tableBackgroundColour();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            return backgroundColour;
        }

        public GenericTableLayout incomingView() {
            return _contentView;
        }

        /**
         * Stores the page the controller is loading without adding it to the layout; it stays
         * invisible until hideBusy attaches and shows it. view must be non-null.
         */
        public void setIncomingView(GenericTableLayout view) {
            _contentView = view;
            _contentView.setVisibility(INVISIBLE);
            _contentView.setEnabled(true);
            _contentView.inner().setEnabled(true);

            try {
                int tableBackgroundColour = Theming.instance().masterTheme().tableBackgroundColour();
                _contentView.setBackgroundColor(tableBackgroundColour);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        public Context context() {
            return getContext();
        }

        /**
         * Only the first call creates the global navigation description, registers the nav
         * controller as observer of its URL and queues it at AwaitingDisplay. Later calls requeue
         * the existing description at ImageData priority.
         */
        public void loadMainUIDescription() {
            if (_navController.mainNavigationBar() == null) {
                String url = ServerUtils.CRYSTAL_SERVER + "/service/globalnav.cuid";
                UIDescription description = (UIDescription) _navController.privateSession().fetchManager().serverDataForUrl(url);
                if (description == null) {
                    description = new UIDescription(url, FetchPriority.AwaitingDisplay, 0);
                }

                NotificationCentre.sharedInstance().addObserver(description.url(), _navController);
                _navController.setMainNavigationBar(description);

                _navController.privateSession().fetchManager().queueServerData(description, FetchPriority.AwaitingDisplay, 0);
            } else {
                _navController.privateSession().fetchManager().queueServerData(_navController.mainNavigationBar(), FetchPriority.ImageData, 0);
            }
        }

        public void closeUi() {
            detachFromView(true);
        }

        /**
         * Sizes the overlay to the content's wished height, capped to the window's visible frame,
         * and centres it on the pressed tab, clamped into that frame. Example: tab (0, 100, 60,
         * 140), wished height 500, visible frame top 25 and bottom 480: height becomes 455, top
         * 120 - 227 = -107 is clamped to 25, and bottom is 480.
         */
        public void fitBorderToContent() {
            int heightIWishIcouldBe = _contentView.heightIWishedICouldBe(1.0f);
            Rect visibleRect = new Rect();

            PrivateSession.sharedInstance().currentActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);

            if (heightIWishIcouldBe > visibleRect.height())
                heightIWishIcouldBe = visibleRect.height();

            int centreY = (int) (_buttonPressedRect.top + (_buttonPressedRect.height() / 2.0f));

            int top = centreY - ((int) (heightIWishIcouldBe / 2.0f));

            if (top < visibleRect.top)
                top = visibleRect.top;

            int bottom = top + heightIWishIcouldBe;

            if (bottom > visibleRect.bottom)
                bottom = visibleRect.bottom;

            // left is rect.left + rect.right and right adds 320; these feed only the overlap
            // check, while the layout margin below uses arrow width plus rect.right, e.g. 12 + 60
            // = 72.
            int right = _buttonPressedRect.left + _buttonPressedRect.right;
            int left = right;
            right += OVERLAY_WIDTH;

            // The value from amountOfDisplayOverlapOfTableView is subtracted from bottom, and the
            // result gives the overlay height.
            bottom -= amountOfDisplayOverlapOfTableView(new Rect(left, top, right, bottom));

            Rect borderRect = new Rect(left, top, right, bottom);
            _contentView.inner().resetLayout(false);
            float pad = _arrow.getIntrinsicWidth();
            float rectX = _buttonPressedRect.right;

            LayoutParams p = new LayoutParams((int) OVERLAY_WIDTH, borderRect.height());
            p.setMargins((int) (pad + rectX), top, 0, 0);

            _contentView.setLayoutParams(true, p);
            _contentView.setVisibility(VISIBLE);
        }

        public void pushedView() {
        }

        public void willPushViewAsResultOfListItemSelected(UIDescription item) {
        }

        public void poppedView() {
        }

        public void willPopView(UIDescription item) {
        }

        /**
         * Takes the border off the page being left; hideBusy adds it to the next one.
         */
        public void willPopView() {
            if (_contentView != null)
                _contentView.removeView(_borderView);
        }

        /**
         * Same as willPopView(): the border must be detached so addBorder can attach it to the
         * next page.
         */
        public void willPushView(UIDescription desc) {
            if (_contentView != null)
                _contentView.removeView(_borderView);
        }

        public boolean isBackButtonDelegate() {
            return true;
        }

        public RelativeLayout viewToActOn() {
            return this;
        }

        public RelativeLayout viewToShowDialogIn() {
            return this;
        }

        public boolean shouldShowDialog() {
            return (_pullTabState == PullTab.PullTabState.Top);
        }

        public boolean shouldAddBackBarToUiDescription() {
            return true;
        }

        public boolean requiresOriginLayout() {
            return false;
        }

        public void willShowModalOneButtonDialog(String headerText, String bodyText, String buttonText, boolean isSticky) {
        }

        public void willShowModalTwoButtonDialog(String headerText, String bodyText, String affirmative, String negative, UIElement element) {
        }

        public void willDisplayIncomingPushNotice(String noticeTitle, String noticeMessage, String buttonText) {
        }

        public void willShowModalInternetConnectionErrorDialog() {
        }

        /**
         * An exception from laying out children is logged at info level and goes no further.
         */
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {

            try {
                super.onLayout(changed, left, top, right, bottom);
            } catch (Exception ex) {
                if (DLog.isInfoLoggingEnabled()) {
                    DLog.info("PadTabInner", "Exception thrown from onLayout", ex);
                }
            }
        }

        public void setState(PullTab.PullTabState state) {
            _pullTabState = state;
        }

        public PullTab.PullTabState state() {
            return _pullTabState;
        }

        /**
         * Acts only when a main navigation bar exists, the resource is available and name equals
         * that bar's URL; the fetched UIDescription then replaces the bar and its flattened JSON
         * rebuilds the strip's UI element. The cleanup check comes first because cleanup sets
         * _navController to null.
         */
        public void onNotification(String name, Object payload) {

            if (PadTab.this._isCleanedUp) return;

            FetchManagerResourceStatus status = NotificationUtils.resourceStatus(payload);

            if (_navController.mainNavigationBar() != null && status == FetchManagerResourceStatus.ResourceAvailable) {
                if (!StringUtils.isNullOrEmpty(name) && (name.compareTo(_navController.mainNavigationBar().url()) == 0)) {
                    AbstractServerData serverData = _navController.privateSession().fetchManager().serverDataForUrl(name);

                    if (serverData instanceof UIDescription) {
                        UIDescription uiDescription = (UIDescription) serverData;

                        _navController.setMainNavigationBar(uiDescription);

                        // update the tab view
                        JSONObject flatDef = uiDescription.flatUIElement();
                        if (flatDef != null) {
                            UIElement uiElement = new UIElement(flatDef);

                            if (_tabView != null) {
                                _tabView.setUIElement(uiElement);
                                _tabView.invalidate();
                            }
                        }
                    }
                }
            }
        }

        public void useOriginNavBar(boolean basicNav) {
        }

        public SkinnedView navigationView() {
            return this._tabView;
        }

        public ViewGroup mainView() {
            return this;
        }

        @Override
        public Rect displayArea() {
            // The busy panel's frame. It throws if the busy panel was never created.
            int top = this._busyView.getTop();
            int left = this._busyView.getLeft();
            int right = this._busyView.getRight();
            int bottom = this._busyView.getBottom();

            return new Rect(left, top, right, bottom);
        }

        /**
         * Sets the shared flag first, then releases the controller and views; the flag keeps
         * hideBusy and onNotification away from the nulled _navController and _contentView. The
         * pad is not removed from its parent here; detachFromView does that before calling this.
         * _buttonPressedRect, the strip skin and the pull-tab state are kept.
         */
        public void cleanup() {

            PadTab.this._isCleanedUp = true;

            _navController.cleanup();
            _navController = null;

            if (_contentView != null) {
                _contentView.cleanup();
                _contentView.removeView(_borderView);
                _contentView.removeView(_arrowView);
            }

            if (_busyView != null) {
                _busyView.cleanup();
                removeView(_busyView);
                _busyView = null;
            }

            if (_tabView != null) {
                _tabView.cleanup();
            }

            _tabView = null;
            _contentView = null;
        }

        /**
         * Closes the UI through closeUi, which also deactivates it.
         */
        @Override
        public void challengeStartConfirmed() {
            closeUi();
        }
    }

    /**
     * Rebuilds the pad from a bundle written by saveStateToBundle; the keys must match. The old
     * inner is detached without deactivating the UI, and _isCleanedUp is reset after the new inner
     * exists because that detach set it. The constructor's controller is replaced by one built
     * from the saved NavigationState, and its preload tab is cleared before attachTabs reads it.
     */
    public void restoreStateFromBundle(Bundle savedBundle) {
        detachFromView(false);

        _inner = new PadTab.PadTabInner(PrivateSession.sharedInstance().context());
        _isCleanedUp = false;

        _inner._navController = new NavigationController(_inner, (NavigationState) savedBundle.getSerializable("navigationcontroller"));
        _inner._navController.setPreloadTab(null, null);
        // Registered with the session so lookups through it reach the restored controller, not the
        // one the constructor made.
        PrivateSession.sharedInstance().setNavController(_inner._navController);

        // When false, the new inner keeps a null pressed rectangle until a tab press or activation
        // sets one.
        boolean hasButtonPressedRect = savedBundle.getBoolean("buttonpressedrect");

        if (hasButtonPressedRect) {
            int l = savedBundle.getInt("l");
            int t = savedBundle.getInt("t");
            int r = savedBundle.getInt("r");
            int b = savedBundle.getInt("b");

            _inner._buttonPressedRect = new Rect(l, t, r, b);
        }

        // If a skin fails to load the exception is printed and the restore goes on.
        try {
            _inner.attachTabs(PrivateSession.sharedInstance().activeLayout());
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        PullTab.PullTabState savedState = (PullTab.PullTabState) savedBundle.getSerializable("uistate");
        // Only a state saved as Top reopens the last history page, taken off the stack as the
        // push puts it back; any other state leaves the overlay collapsed.
        if (savedState == PullTab.PullTabState.Top) {
            String url = _inner._navController.popHistoryItem();
            _inner._navController.pushPullTabViewInTab(url, true);
            _inner.setState(savedState);
        }
    }

    /**
     * Writes nothing when no inner exists; otherwise a boolean tells restoreStateFromBundle
     * whether the four rectangle ints follow.
     */
    public void saveStateToBundle(Bundle bundle) {
        if (_inner != null) {
            bundle.putSerializable("navigationcontroller", _inner._navController.currentState());
            bundle.putSerializable("uistate", _inner._pullTabState);

            if (_inner._buttonPressedRect != null) {
                bundle.putBoolean("buttonpressedrect", true);
                bundle.putInt("l", _inner._buttonPressedRect.left);
                bundle.putInt("t", _inner._buttonPressedRect.top);
                bundle.putInt("r", _inner._buttonPressedRect.right);
                bundle.putInt("b", _inner._buttonPressedRect.bottom);
            } else {
                bundle.putBoolean("buttonpressedrect", false);
            }
        }
    }

    /**
     * Null after detachFromView.
     */
    public View ui() {
        return _inner;
    }

    public boolean wantsToSaveState() {
        return _inner != null;
    }

    /**
     * Needs an existing inner, since it reads _inner without a check.
     */
    public NavigationController navigationController() {
        return _inner._navController;
    }
}
