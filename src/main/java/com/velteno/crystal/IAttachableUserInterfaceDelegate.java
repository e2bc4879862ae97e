/*
 * Declares the callbacks an attachable Crystal UI host provides: its activity, the UI type it
 * attaches automatically, restorable UI state, and tab and navigation details.
 */
package com.velteno.crystal;

import android.app.Activity;

import com.velteno.crystal.ui.CrystalUserInterfaceType;
import com.velteno.crystal.ui.MainUiTabConfiguration;
import com.velteno.crystal.ui.PullTabConfiguration;
import com.velteno.crystal.ui.restorable.IRestorableUi;
import com.velteno.crystal.ui.theming.PulltabFrameData;
import com.velteno.crystal.utils.Reference;

import java.util.List;

public interface IAttachableUserInterfaceDelegate {

	public Activity activity();
	public CrystalUserInterfaceType autoAttachUi();
	/**
	 * The details methods return void and take their values as Reference and List arguments.
	 */
	public void globalNavigationActivityDetails(Reference<MainUiTabConfiguration> mainUiTabSelected, Reference<String> screenHeading, Reference<String> globalSubtitle);
	public void multitabDetails(Reference<PulltabFrameData.PullTabEdge> edge, List<PullTabConfiguration> configurations, Reference<String> pullTabSelected);
	public void padtabDetails(Reference<MainUiTabConfiguration> mainUiTabSelected, Reference<String> imageIdentifier, Reference<String> buttonText);
	public void pulltabDetails(Reference<PulltabFrameData.PullTabEdge> edge, Reference<PullTabConfiguration> preferredConfiguration, Reference<String> screenHeading);

	public void setRestorable(IRestorableUi restorableUi);
}
