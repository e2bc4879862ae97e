package com.velteno.crystal;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velteno.crystal.serverdata.UIDescription;
import com.velteno.crystal.serverdata.UIElement;
import com.velteno.crystal.ui.skinning.SkinnedView;
import com.velteno.crystal.ui.theming.interfaces.ISkinnedViewDelegate;
import com.velteno.crystal.ui.viewgroups.GenericTableLayout;
import com.velteno.crystal.ui.viewgroups.interfaces.IModalViewDelegate;

import java.io.IOException;

/**
 * Combines skinning, notification and modal-dialog callbacks, so implementers must provide all
 * three contracts.
 */
public interface INavigationControllerDelegate extends ISkinnedViewDelegate, NotificationReceiver, IModalViewDelegate {
	
	/**
	 * Sets up the NavigationBar with the Main UI that appears 
	 * in all screens and is a generic UIElement fetched from 
	 * our web API service
	 */
	public void activateBasicNavBar();
	
	/**
	 * Sets up the NavigationBar with the Main UI that appears 
	 * in all screens and is a generic UIElement fetched from 
	 * our web API service
	 */
	public void activateBasicNavBar(String url);
	
	/**
	 * Shows the navigation bar (the basic one for a guest) on the tab tabId, opening tabUrl
	 * there when it is given.
	 */
	public void activateGlobalNavBar(boolean basicNav, String tabId, String tabUrl);

	public Rect areaToShowDialogIn();
	public int backgroundColour();
	/**
	 * This method is called as a delegate to a delegate once a challenge is confirmed
	 */
	public void challengeStartConfirmed();
	public void closeUi();
	
	public Context context();
	public Rect displayArea();
	/**
	 * @return The main view added to the body view.
	 */
	public GenericTableLayout incomingView();
	public boolean isBackButtonDelegate();
	public void loadMainUIDescription();
	/**
	 * Returns the main area within the Body View.
	 * @return
	 */
	public ViewGroup mainView();
	
	/**
	 * Returns the whole body view of the user interface.
	 * This should have a title bar and the handle.
	 * @return
	 */
	public SkinnedView navigationView();
	public void poppedView();
	public void pushedView();
	
	/**
	 * Does the view area have no requirement for the NavBar?
	 * @return
	 */
	public boolean requiresOriginLayout();
	
	public void setIncomingView(GenericTableLayout view);

	/**
	 * YES if the next UIDescription has the menu attached to the left or back 
	 * button attached to the right
	 * @return
	 */
	public boolean shouldAddBackBarToUiDescription();

	public void showBusy();
	
	public void hideBusy();
	
	public void useOriginNavBar(boolean basicNav) throws IOException;
	public RelativeLayout viewToActOn();
	public RelativeLayout viewToShowDialogIn();
	/**
	 * This is a delegate method from the NavigationController to the next delegate. If more than one delegate use this, 
	 * it would be necessary to create a mechanism for any delegate to be able to flag that they have already seen a notice.
	 * @param noticeTitle
	 * @param noticeMessage
	 * @param buttonText
	 */
	public void willDisplayIncomingPushNotice(String noticeTitle, String noticeMessage, String buttonText);
	/**
	 * Two overloads: one with no argument and one that is given the description of the view being
	 * popped.
	 */
	public void willPopView();
	public void willPopView(UIDescription description);
	public void willPushView(UIDescription description);
	/**
	 * A separate hook from willPushView so that pushes caused by list selection can be handled
	 * differently.
	 */
	public void willPushViewAsResultOfListItemSelected(UIDescription description);
	public void willShowModalInternetConnectionErrorDialog();
	public void willShowModalOneButtonDialog(String headerText, String bodyText, String buttonText, boolean isSticky);

	public void willShowModalTwoButtonDialog(String headerText, String bodyText, String affirmative, String negative, UIElement element);
}
