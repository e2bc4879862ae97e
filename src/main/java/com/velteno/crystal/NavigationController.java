package com.velteno.crystal;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;

import com.velteno.crystal.form.FormModel;
import com.velteno.crystal.form.FormModelHeap;
import com.velteno.crystal.http.FetchManagerResourceStatus;
import com.velteno.crystal.market.MarketNotificationService;
import com.velteno.crystal.market.PurchaseDelegate;
import com.velteno.crystal.market.ResponseHandler;
import com.velteno.crystal.serverdata.AbstractServerData;
import com.velteno.crystal.serverdata.FetchPriority;
import com.velteno.crystal.serverdata.UIDescription;
import com.velteno.crystal.serverdata.UIElement;
import com.velteno.crystal.ui.activities.GlobalNavigationActivity;
import com.velteno.crystal.ui.viewgroups.GenericTableLayout;
import com.velteno.crystal.ui.viewgroups.ModalView;
import com.velteno.crystal.ui.viewgroups.interfaces.IModalViewDelegate;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.DictionaryUtils;
import com.velteno.crystal.utils.JSONUtils;
import com.velteno.crystal.utils.NotificationUtils;
import com.velteno.crystal.utils.ServerUtils;
import com.velteno.crystal.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Drives the server-driven screens of one UI (the main UI activity, a pull tab or a pad tab): it
 * keeps the NavigationState with its stack of page URLs, pushes and pops pages as GenericTableLayouts
 * in the delegate's main view, follows the "tablelink" notifications that pages and skinned views
 * raise (links, form posts and crystal:// links), and runs the modal dialogs.
 */
public class NavigationController implements NotificationReceiver, IModalViewDelegate, PurchaseDelegate {

	private static final String TAG = "NavigationController";

	private static final String KUrlSchemeCrystal = "crystal://";
	private static final String KUrlActivateUiAsGuest = "crystal://activateuiasguest";
	/**
	 * Request codes for startActivityForResult; onActivityResult ignores any other code.
	 */
	private static final int KRequestImageCamera = 1;
	private static final int KRequestImageLibrary = 2;

	private final INavigationControllerDelegate _delegate;
	/**
	 * A state passed in is used as it is, so its stack and pending values carry over.
	 */
	private final NavigationState _state;
	/**
	 * The scroll position the next page opens at; set by every pushView.
	 */
	private int _historyScrollPosition = 0;
	/** The picture link waiting for the camera's or the library's result. */
	private Map<String, Object> _imageLink = null;

	public NavigationController(INavigationControllerDelegate delegate) {
		this(delegate, null);
	}

	public NavigationController(INavigationControllerDelegate delegate, NavigationState state) {
		_delegate = delegate;
		_state = state != null ? state : new NavigationState();
		// cleanup() removes this registration.
		NotificationCentre.sharedInstance().addObserver(GenericTableLayout.GENERIC_TABLE_VIEW_LINK_NOTIFICATION, this);
	}

	/**
	 * The top left position that centres inner in outer.
	 */
	public static Point centreRectInRect(Rect outer, Rect inner) {
		// E.g. outer 0,0 to 100,80 and a 40x20 inner give (30, 30). Odd differences round toward
		// zero, and an inner larger than outer gives a point left of or above outer.
		return new Point(outer.left + (outer.width() - inner.width()) / 2, outer.top + (outer.height() - inner.height()) / 2);
	}

	public INavigationControllerDelegate delegate() {
		return _delegate;
	}

	public PrivateSession privateSession() {
		return PrivateSession.sharedInstance();
	}

	public NavigationState currentState() {
		return _state;
	}

	public String currentTab() {
		return _state.currentTab();
	}

	public void setCurrentTab(String tab) {
		_state.setCurrentTab(tab);
	}

	public void setCurrentTab(String tab, String url) {
		_state.setCurrentTab(tab);
		_state.setPendingUrl(url);
	}

	public UIDescription currentUIDescription() {
		return _state.currentUIDescription();
	}

	public void setCurrentUIDescription(UIDescription description) {
		_state.setCurrentUIDescription(description);
	}

	public String preloadTab() {
		return _state.preloadTab();
	}

	public String preloadUrl() {
		return _state.preloadUrl();
	}

	public void setPreloadTab(String tab, String url) {
		_state.setPreloadTab(tab);
		_state.setPreloadUrl(url);
	}

	public UIDescription mainNavigationBar() {
		return _state.navigationBar();
	}

	public void setMainNavigationBar(UIDescription navigationBar) {
		_state.setNavigationBar(navigationBar);
	}

	public void setPendingConfirmedUrlString(String url) {
		_state.setPendingConfirmedUrl(url);
	}

	public void setPendingUIElement(UIElement element) {
		_state.setPendingUIElement(element);
	}

	public void setPendingTab(String tab) {
		_state.setPendingTab(tab);
	}

	public void setPendingUrl(String url) {
		_state.setPendingUrl(url);
	}

	public void setSuppressPopOnDialogClose(boolean suppress) {
		_state.setSuppressPopOnDialogClose(suppress);
	}

	public int historyScrollPosition() {
		return _historyScrollPosition;
	}

	public void setHistoryScrollPosition(int position) {
		_historyScrollPosition = position;
	}

	public void hideBusy() {
		_delegate.hideBusy();
	}

	// History

	/**
	 * The URL depth entries below the top of the stack, or null.
	 */
	public String peekHistoryItem(int depth) {
		List<NavigationState.ScreenState> stack = _state.urlStack();
		// Depth 0 is the top. With three entries, depth 2 is the bottom and depth 3 gives null.
		int index = stack.size() - 1 - depth;
		return (depth >= 0 && index >= 0) ? stack.get(index).url : null;
	}

	public String peekHistoryItem() {
		return peekHistoryItem(0);
	}

	public String popHistoryItem() {
		List<NavigationState.ScreenState> stack = _state.urlStack();
		// Null on an empty stack instead of an exception.
		return stack.isEmpty() ? null : stack.remove(stack.size() - 1).url;
	}

	public void clearHistoryStack() {
		_state.urlStack().clear();
	}

	public void clearHistory() {
		clearHistoryStack();
		_historyScrollPosition = 0;
	}

	// Pushing and popping

	public void pushView(UIDescription description, boolean restoring, boolean asResultOfListItemSelected) {
		pushView(description, restoring, asResultOfListItemSelected, 0, false);
	}

	/**
	 * Shows the page in a new GenericTableLayout in place of the current one. Unless noStackPush,
	 * its URL goes on the history stack, and the current page's scroll position is kept there for
	 * its return. A restored page keeps the cached data it has and is not refetched.
	 */
	public void pushView(UIDescription description, boolean restoring, boolean asResultOfListItemSelected, int scrollPosition, boolean noStackPush) {
		// A null page is ignored: no delegate callbacks and no stack change.
		if (description == null) {
			return;
		}
		if (asResultOfListItemSelected) {
			_delegate.willPushViewAsResultOfListItemSelected(description);
		}
		_delegate.willPushView(description);

		GenericTableLayout previous = _delegate.incomingView();
		List<NavigationState.ScreenState> stack = _state.urlStack();
		if (!noStackPush) {
			// The page being left keeps its first visible row, so popView can bring it back to
			// that row.
			if (previous != null && !stack.isEmpty()) {
				stack.get(stack.size() - 1).viewToDisplay = previous.inner().getFirstVisiblePosition();
			}
			NavigationState.ScreenState screen = new NavigationState.ScreenState();
			screen.url = description.url();
			stack.add(screen);
		}
		// Also applies with noStackPush, which is how popView restores a position.
		_historyScrollPosition = scrollPosition;
		// After the push, so that peekHistoryItem(1) sees the page below this one.
		addBackBarIfWanted(description);

		// One form model per page URL, reused while the heap holds it, so every push of that URL
		// shares its fields.
		FormModel formModel = FormModelHeap.instance().get(description.url());
		if (formModel == null) {
			formModel = new FormModel(description.url());
			FormModelHeap.instance().add(formModel);
		}

		// The old page is removed and cleaned up before the new one is built.
		if (previous != null) {
			_delegate.mainView().removeView(previous);
			previous.cleanup(false);
		}
		// The busy view comes first: a pad tab's display area is measured from it.
		_delegate.showBusy();
		GenericTableLayout view = new GenericTableLayout(_delegate.context(), description, formModel, _delegate.backgroundColour(), this, _delegate);
		Rect area = _delegate.displayArea();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(area.width(), area.height());
		// Placed in the delegate's RelativeLayout at the display area by its margins.
		params.setMargins(area.left, area.top, 0, 0);
		view.setLayoutParams(params);
		_delegate.mainView().addView(view);
		_delegate.setIncomingView(view);
		_state.setCurrentUIDescription(description);

		if (restoring && description.dataAvailable()) {
			view.stopReload();
		}
		view.inner().makeInitialRequest(restoring);
		_delegate.pushedView();
	}

	/**
	 * Opens url in the current tab, from the cache when the page is there. A tab's href is a page
	 * of the server's service.
	 */
	public void pushPullTabViewInTab(String url, boolean asResultOfListItemSelected) {
		if (!StringUtils.isNullOrEmpty(url)) {
			// Only relative hrefs are completed, e.g. "news" becomes CRYSTAL_SERVER +
			// "/service/news".
			if (!url.contains("://")) {
				url = ServerUtils.CRYSTAL_SERVER + "/service/" + url;
			}
			pushView(descriptionForUrl(url), false, asResultOfListItemSelected);
		}
	}

	/**
	 * Goes back to the page below the current one, at the scroll position it had.
	 */
	public void popView() {
		UIDescription current = _state.currentUIDescription();
		_delegate.willPopView();
		// Both willPopView forms are called, the bare one first.
		_delegate.willPopView(current);
		// The current page's entry goes. The entry below it becomes the top and is shown again
		// with noStackPush, so it is not added twice.
		popHistoryItem();
		List<NavigationState.ScreenState> stack = _state.urlStack();
		// With one entry or none, the stack ends empty and no page is pushed; the current view
		// stays.
		if (!stack.isEmpty()) {
			NavigationState.ScreenState screen = stack.get(stack.size() - 1);
			pushView(descriptionForUrl(screen.url), false, false, screen.viewToDisplay, true);
		}
		_delegate.poppedView();
	}

	private UIDescription descriptionForUrl(String url) {
		AbstractServerData data = privateSession().fetchManager().serverDataForUrl(url);
		// A page the fetch manager does not hold is made new, awaiting display.
		return (data instanceof UIDescription) ? (UIDescription) data : new UIDescription(url, FetchPriority.AwaitingDisplay, 0);
	}

	private void addBackBarIfWanted(UIDescription description) {
		// Only for a loaded page that has a page below it, and only once per page.
		if (_delegate.shouldAddBackBarToUiDescription() && description.dataAvailable()
				&& peekHistoryItem(1) != null && !description.hasBackBar()) {
			description.addBackbar();
		}
	}

	// Links

	@Override
	public void onNotification(String name, Object data) {
		// Link notifications are handled here and go no further.
		if (GenericTableLayout.GENERIC_TABLE_VIEW_LINK_NOTIFICATION.equals(name)) {
			if (data instanceof Map<?, ?>) {
				@SuppressWarnings("unchecked")
				Map<String, Object> link = (Map<String, Object>) data;
				openLink(link);
			}
			return;
		}
		// The delegate follows the main navigation bar and its own pages.
		_delegate.onNotification(name, data);

		// Only the arrival of the current page's own URL matters here; other resources and
		// statuses stop here.
		UIDescription current = _state.currentUIDescription();
		if (current == null || !name.equals(current.url())
				|| NotificationUtils.resourceStatus(data) != FetchManagerResourceStatus.ResourceAvailable) {
			return;
		}
		// The page has arrived: its history entry follows a redirect when it asks so, and it
		// gets its back bar.
		UIDescription page = (UIDescription) privateSession().fetchManager().serverDataForUrl(name);
		if (page == null) {
			return;
		}
		String redirect = (String) DictionaryUtils.safeGet((Map<?, ?>) data, "redirecturl");
		List<NavigationState.ScreenState> stack = _state.urlStack();
		// Only the top entry is rewritten, so going back returns to the redirected URL.
		if (page.isCacheControlViewStackUseRedirect() && !StringUtils.isNullOrEmpty(redirect) && !stack.isEmpty()) {
			stack.get(stack.size() - 1).url = redirect;
		}
		// The view is refreshed only when the back bar was added just now, not on every arrival.
		boolean hadBackBar = page.hasBackBar();
		addBackBarIfWanted(page);
		GenericTableLayout view = _delegate.incomingView();
		if (!hadBackBar && page.hasBackBar() && view != null) {
			view.setUIDescription(page, true);
		}
		_state.setCurrentUIDescription(page);
	}

	/**
	 * Follows a link of the current page: a crystal:// link acts on the session or the UI, a form
	 * link posts the page's form model, a picture link first asks the camera or the library for
	 * the picture, any other link opens its page.
	 */
	private void openLink(Map<String, Object> link) {
		String url = (String) link.get("url");
		if (StringUtils.isNullOrEmpty(url)) {
			return;
		}
		if (DLog.isInfoLoggingEnabled()) {
			DLog.info(TAG, "link " + url);
		}
		if (url.startsWith(KUrlSchemeCrystal)) {
			openCrystalLink(url);
			return;
		}
		if (url.startsWith(UIDescription.UI_DESCRIPTION_FILE_LOG_OUT)) {
			// The sign-out link: the delegate shows its page in the basic bar.
			_delegate.activateBasicNavBar(url);
			return;
		}

		// A link marked for both the camera and the library uses the camera.
		boolean camera = link.containsKey(FormModel.FORM_KEYS_IMAGE_SUBMIT_CAMERA);
		if (camera || link.containsKey(FormModel.FORM_KEYS_IMAGE_SUBMIT_LIBRARY)) {
			// Kept until onActivityResult. A second picture link before the result replaces it.
			_imageLink = link;
			Intent pick = camera ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
					: new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			((Activity) _delegate.context()).startActivityForResult(pick, camera ? KRequestImageCamera : KRequestImageLibrary);
			return;
		}

		boolean noStackPush = link.containsKey(FormModel.FORM_KEYS_NO_STACK_PUSH);
		UIDescription description;
		// If either key is present the form is posted; the URL-encoded key decides the encoding.
		if (link.containsKey(FormModel.FORM_KEYS_FORM_SUBMIT) || link.containsKey(FormModel.FORM_KEYS_FORM_SUBMIT_URL_ENCODED)) {
			description = formPost(url, (String) link.get(FormModel.FORM_KEYS_SOURCE_URL),
					link.containsKey(FormModel.FORM_KEYS_FORM_SUBMIT_URL_ENCODED), null);
			// A form that cannot be encoded leaves the current page in place.
			if (description == null) {
				return;
			}
		} else {
			description = descriptionForUrl(url);
		}
		// Link pushes count as list selections and open at the top.
		pushView(description, false, true, 0, noStackPush);
	}

	/**
	 * A page for url whose request posts the source page's form, with the session's common fields
	 * and the picture, when there is one, as Base64 JPEG under "image".
	 */
	private UIDescription formPost(String url, String sourceUrl, boolean urlEncoded, String image) {
		// The fields are copied, so the common fields and the picture never go into the page's
		// form model. With no form model, only the common fields are posted.
		FormModel form = FormModelHeap.instance().get(sourceUrl);
		@SuppressWarnings("unchecked")
		Map<String, Object> fields = new HashMap<String, Object>(form != null ? (Map<String, Object>) form.data() : new HashMap<String, Object>());
		privateSession().addCommonFieldsToFormModel(fields);
		if (image != null) {
			fields.put("image", image);
		}
		UIDescription description = new UIDescription(url, FetchPriority.AwaitingDisplay, 0);
		description.setSourceUrl(sourceUrl);
		try {
			if (urlEncoded) {
				description.setPostType(AbstractServerData.RequestType.UrlEncoded);
				description.setPostData(DictionaryUtils.urlEncodeDictionary(fields).getBytes("UTF-8"));
			} else {
				description.setPostData(JSONUtils.getJSON(fields).toString().getBytes("UTF-8"));
			}
		} catch (JSONException e) {
			if (DLog.isErrorLoggingEnabled()) {
				DLog.error(TAG, "form of " + sourceUrl + " cannot be posted", e);
			}
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		// A posted page is never served from the cache.
		privateSession().fetchManager().clearUrlFromCache(url);
		return description;
	}

	private void openCrystalLink(String url) {
		// The prefixes are tested in this order: a URL that starts with an earlier prefix never
		// reaches a later branch.
		if (url.startsWith(UIDescription.UI_DESCRIPTION_URL_STRING_DEACTIVATE_UI)) {
			_delegate.closeUi();
		} else if (url.startsWith(UIDescription.UI_DESCRIPTION_URL_STRING_ACTIVATE_UI)) {
			// The global bar opens on the current tab, else on the tab the UI was opened for, and
			// on the page it was opened for.
			if (currentTab() == null) {
				setCurrentTab(preloadTab() != null ? preloadTab() : GlobalNavigationActivity.preloadTab());
			}
			// Taken from this controller's preload whenever it has a preload tab, even when
			// currentTab was already set; otherwise from the activity's.
			String tabUrl = preloadTab() != null ? preloadUrl() : GlobalNavigationActivity.preloadUrl();
			boolean asGuest = url.startsWith(KUrlActivateUiAsGuest);
			if (!asGuest) {
				// A guest activation skips the sign-in.
				privateSession().doUserSignIn();
			}
			_delegate.activateGlobalNavBar(asGuest, currentTab(), tabUrl);
		} else if (url.startsWith(UIDescription.UI_DESCRIPTION_URL_CHALLENGE_START)) {
			String startUrl = privateSession().notifyStartChallenge(url);
			if (startUrl != null) {
				// Kept for buttonPressed, where yes queues this URL and confirms the challenge.
				setPendingConfirmedUrlString(startUrl);
				showModalTwoButtonDialog("Challenge", "Do you want to start this challenge now?", "Yes", "No", null);
			}
		} else if (url.startsWith(UIDescription.UI_DESCRIPTION_URL_BUY_VIRTUAL_CURRENCY)) {
			// The store sells the currency; this controller follows the purchase.
			privateSession().marketService().responseHandler().setDelegate(this);
			// A link without productID passes null.
			privateSession().marketService().requestPurcahse(Uri.parse(url).getQueryParameter("productID"), null);
		} else if (DLog.isWarningLoggingEnabled()) {
			DLog.warning(TAG, "unhandled link " + url);
		}
	}

	// The store's purchase of virtual currency

	public void startBuyActivity(PendingIntent pendingIntent, Intent intent) {
		// Zero masks and flags, so the intent's flags go unchanged.
		try {
			((Activity) _delegate.context()).startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			serverError();
		}
	}

	public void purchaseSuccessful() {
		// Shows busy only; purchaseComplete later pushes the receipt's page.
		_delegate.showBusy();
	}

	public void purchaseCancelled() {
		// A cancel shows the same failure dialog as a failure.
		purchaseFailed(null);
	}

	public void purchaseFailed(MarketNotificationService.ResponseCode responseCode) {
		_delegate.hideBusy();
		_delegate.willShowModalOneButtonDialog("Purchase", "The purchase did not happen.", "OK", false);
		// Closing this dialog leaves the current page in place.
		setSuppressPopOnDialogClose(true);
		showModal(UIDescription.uiDescriptionForOneButtonDialog("Purchase", "The purchase did not happen.", "OK"));
	}

	/** Shows the server's answer to the receipt. */
	public void purchaseComplete() {
		// Opens at the top and goes on the stack.
		pushView(descriptionForUrl(ResponseHandler._receiptsUrl), false, false);
	}

	public void serverError() {
		purchaseFailed(null);
	}

	// Dialogs

	@Override
	public boolean shouldShowDialog() {
		return _delegate.shouldShowDialog();
	}

	public void showModalInternetConnectionErrorDialog() {
		_delegate.willShowModalInternetConnectionErrorDialog();
		showModal(UIDescription.uiDescriptionForInternetConnectionError());
	}

	/**
	 * Asks before following element's link (or starting the pending challenge): yes, "button1",
	 * follows it.
	 */
	public void showModalTwoButtonDialog(String title, String message, String yes, String no, UIElement element) {
		_delegate.willShowModalTwoButtonDialog(title, message, yes, no, element);
		// A null element clears any earlier one, so yes then falls to the confirmed URL or the
		// pending URL.
		setPendingUIElement(element);
		// The question is not a failed page, so closing it leaves the page where it is.
		setSuppressPopOnDialogClose(true);
		showModal(UIDescription.uiDescriptionForTwoButtonDialog(title, message, yes, no));
	}

	private void showModal(UIDescription dialog) {
		RelativeLayout parent = _delegate.viewToShowDialogIn();
		new ModalView(_delegate.context(), dialog, parent, this, _delegate.areaToShowDialogIn()).show();
	}

	/**
	 * Shows an incoming push notice; yes opens its page in tab tabId.
	 */
	public void displayIncomingPushNotice(String text, String url, String tabId) {
		_delegate.willDisplayIncomingPushNotice("Incoming Challenge", text, "View");
		setPendingTab(tabId);
		setPendingUrl(url);
		setSuppressPopOnDialogClose(true);
		showModal(UIDescription.uiDescriptionForTwoButtonDialog("Incoming Challenge", text, "View", "Later"));
	}

	@Override
	public void buttonPressed(ModalView modalView, String button) {
		// The delegate hears every press before this controller acts.
		_delegate.buttonPressed(modalView, button);
		boolean yes = ModalView.ENTER_BUTTON.equals(button);
		UIElement element = _state.pendingUIElement();
		String confirmedUrl = _state.pendingConfirmedUrl();
		String pendingUrl = _state.pendingUrl();
		String pendingTab = _state.pendingTab();
		boolean suppressPop = _state.suppressPopOnDialogClose();
		// Every pending value is read, then cleared before acting. A dialog opened by the action
		// starts clean, and this dialog's values cannot be used twice.
		setPendingUIElement(null);
		setPendingConfirmedUrlString(null);
		setPendingUrl(null);
		setPendingTab(null);
		setSuppressPopOnDialogClose(false);

		// The order decides which pending value wins: element, then confirmed URL, then pending
		// URL. Any other case falls to the pop test.
		if (yes && element != null) {
			Map<String, Object> link = new HashMap<String, Object>();
			link.put("url", element.href());
			openLink(link);
		} else if (yes && confirmedUrl != null) {
			privateSession().fetchManager().queueServerData(new UIDescription(confirmedUrl, FetchPriority.AwaitingDisplay, 0), FetchPriority.AwaitingDisplay, 0);
			privateSession().notifyStartChallengeConfirmed();
		} else if (yes && pendingUrl != null) {
			setCurrentTab(pendingTab);
			if (_delegate.navigationView() != null) {
				_delegate.navigationView().setSelectedTab(pendingTab);
			}
			// The pushed tab starts with a fresh history.
			clearHistoryStack();
			pushPullTabViewInTab(pendingUrl, true);
		} else if (modalView != null && !suppressPop && peekHistoryItem(1) != null) {
			// A page that could not be loaded is left.
			popView();
		}
	}

	public void removeModalDialogs(RelativeLayout layout) {
		// Walks backwards, because hiding may take a child out of the layout and shift the later
		// indices.
		for (int index = layout.getChildCount() - 1; index >= 0; index--) {
			View child = layout.getChildAt(index);
			if (child instanceof ModalView) {
				((ModalView) child).hide();
			}
		}
	}

	/**
	 * Posts the picture that the camera or the library gave back to the waiting picture link, as
	 * its source page's form; a cancelled result posts nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DLog.isInfoLoggingEnabled()) {
			DLog.info(TAG, "activity result " + requestCode + " " + resultCode);
		}
		Map<String, Object> link = _imageLink;
		// A result for another request leaves the waiting link untouched.
		if (link == null || (requestCode != KRequestImageCamera && requestCode != KRequestImageLibrary)) {
			return;
		}
		// Cleared before the result is read, so a cancelled or failed pick does not keep the link.
		_imageLink = null;
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		try {
			// Without an output file, the camera returns only a small bitmap in the "data" extra.
			Bitmap picture = requestCode == KRequestImageCamera ? (Bitmap) data.getExtras().get("data")
					: MediaStore.Images.Media.getBitmap(_delegate.context().getContentResolver(), data.getData());
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// NO_WRAP keeps the Base64 on one line for the posted field.
			picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			// Always posted as JSON. If encoding fails, formPost returns null and pushView ignores
			// it.
			pushView(formPost((String) link.get("url"), (String) link.get(FormModel.FORM_KEYS_SOURCE_URL), false,
					Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)), false, true, 0, link.containsKey(FormModel.FORM_KEYS_NO_STACK_PUSH));
		} catch (IOException e) {
			if (DLog.isErrorLoggingEnabled()) {
				DLog.error(TAG, "picture for " + link.get("url") + " cannot be read", e);
			}
		}
	}

	/**
	 * Stops following links and notifications; the delegate removes its own views.
	 */
	public void cleanup() {
		// Removes this controller for every notification name.
		NotificationCentre.sharedInstance().removeObserver(this);
		RelativeLayout dialogs = _delegate.viewToShowDialogIn();
		if (dialogs != null) {
			removeModalDialogs(dialogs);
		}
	}
}
