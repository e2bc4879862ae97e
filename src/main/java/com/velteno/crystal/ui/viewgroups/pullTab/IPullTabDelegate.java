/*
 * Callback that receives a pull tab and the state it changed to.
 */
package com.velteno.crystal.ui.viewgroups.pullTab;

public interface IPullTabDelegate {

	void pullTabChangedToState(PullTab pullTab,
			PullTab.PullTabState state);
}
