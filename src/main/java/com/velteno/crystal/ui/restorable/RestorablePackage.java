/*
 * Holds the state needed to rebuild a pull tab: edge, selected tab, tabs string, pull tab state,
 * screen stack, UI description and references to the context, activity and layout. The context,
 * activity and layout are kept through WeakReferences, so this holder does not keep them alive,
 * and their getters can return null once the objects are collected.
 */
package com.velteno.crystal.ui.restorable;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.velteno.crystal.NavigationState.ScreenState;
import com.velteno.crystal.serverdata.UIDescription;
import com.velteno.crystal.ui.theming.PulltabFrameData.PullTabEdge;
import com.velteno.crystal.ui.viewgroups.pullTab.PullTab.PullTabState;

import java.lang.ref.WeakReference;
import java.util.List;

public class RestorablePackage {

    private WeakReference<Context> _contextRef = null;	    
    private PullTabEdge _edge = null;
    private WeakReference<Activity> _activityRef = null;
    private WeakReference<RelativeLayout> _layoutRef = null;
    private String _selectedTab = null;
    private List<ScreenState> _urlStack = null;
	private String _tabs;
	/**
	 * Defaults to Bottom until setPullTabState is called.
	 */
	private PullTabState _state = PullTabState.Bottom;
	private UIDescription _currentUiDescription = null;
	    
	/**
	 * There is no null check on the reference: calling this before setActivity throws
	 * NullPointerException.
	 */
	public Activity activity() {
		return _activityRef.get();
	}

	/**
	 * Like activity(), this throws NullPointerException if setContext was never called.
	 */
	public Context context() {
		return _contextRef.get();
	}

	public UIDescription currentUiDescription() {
		return _currentUiDescription;
	}

	public PullTabEdge edge() {
		return _edge;
	}


	/**
	 * Unlike activity() and context(), this returns null rather than throwing when setLayout was
	 * never called.
	 */
	public RelativeLayout layout() {
		RelativeLayout l = null;
		if(_layoutRef != null) {
			l = _layoutRef.get();
		}
		return l;
	}

	public String selectedTab() {
		return _selectedTab;
	}

	public void setActivity(Activity activity) {
		_activityRef = new WeakReference<Activity>(activity);
	}

	public void setContext(Context context) {
		_contextRef = new WeakReference<Context>(context);
	}

	public void setCurrentUiDescription(UIDescription currentUiDescription) {
		_currentUiDescription = currentUiDescription;
	}

	public void setEdge(PullTabEdge edge) {
		_edge = edge;
	}

	public void setLayout(RelativeLayout layout) {
		_layoutRef = new WeakReference<RelativeLayout>(layout);
	}

	public void setPullTabState(PullTabState state) {
		_state = state;
	}

	public void setSelectedTab(String tab) {
		_selectedTab = tab;
	}

	public void setTabs(String tabs) {
		_tabs = tabs;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show up here.
	 */
	public void setUrlStack(List<ScreenState> urlStack) {
		_urlStack = urlStack;
	}

	public PullTabState state() {
		return _state;
	}

	public String tabs() {
		return _tabs;
	}

	public List<ScreenState> urlStack() {
		return _urlStack;
	}
}
