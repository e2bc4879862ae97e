package com.velteno.crystal.ui;

/**
 * An enum used to state which main Crystal UI is required. Passed to IAttachableUserInterfaceDelegate in establishing
 * delegate methods.
 *
 */
public enum CrystalUserInterfaceType {
	/**
	 * Denotes no attached crystal UI
	 */
	None,
	/**
	 * Denotes a whole screen Crystal Ui
	 */
	GlobalNavigationActivity,
	
	/**
	 * Denotes a single-tab edge pulltab
	 */
    PullTab,
	
   /**
     * Denotes a pulltab with multiple tabs.
     */
    PullTabMultiTab,

	/**
	 * Denotes a padtab which lies atop of the view.
	 */
    PadTab
}
