/*
 * Restorable state for a pull tab: the expanded edge, the current UI element and a tabs string.
 * The edge defaults to Top, while the element and the tabs start as null. Each setter stores its
 * argument directly. The tabs accessors override the base package, so the string is kept in this
 * class.
 */
package com.velteno.crystal.ui.viewgroups.pullTab;

import com.velteno.crystal.serverdata.UIElement;
import com.velteno.crystal.ui.restorable.RestorablePackage;

public class PullTabRestorablePackage extends RestorablePackage {

    private PullTab.PullTabState _expandedState = PullTab.PullTabState.Top;
    private UIElement _currentElement = null;
    private String _tabs = null;

    public PullTab.PullTabState expandedEdge() {
        return _expandedState;
    }

    public void setElement(UIElement element) { _currentElement = element; }

    public void setExpandedEdge(PullTab.PullTabState edge)
    {
        _expandedState = edge;
    }

    @Override
    public void setTabs(String tabs) {
        _tabs = tabs;
    }

    @Override
    public String tabs() {
        return _tabs;
    }

    public UIElement uiElement() {
        return _currentElement;
    }
}
