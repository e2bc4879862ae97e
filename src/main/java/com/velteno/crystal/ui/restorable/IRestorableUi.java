/*
 * Contract for a Crystal UI that the proxy can attach to or detach from the view, save to or
 * rebuild from a Bundle, and query for its view and navigation controller.
 */
package com.velteno.crystal.ui.restorable;

import android.os.Bundle;
import android.view.View;

import com.velteno.crystal.NavigationController;

public interface IRestorableUi { 
	public NavigationController navigationController();
	public View ui();
	public void saveStateToBundle(Bundle b);
	public void restoreStateFromBundle(Bundle b);
	public boolean wantsToSaveState();
	public void attachToView();
	public void detachFromView(boolean animated);

}
