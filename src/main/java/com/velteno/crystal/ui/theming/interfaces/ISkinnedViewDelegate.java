/*
 * Callbacks a skinned view uses to pick normal and depressed button or tab images, and to report
 * presses with id, action type and href.
 */
package com.velteno.crystal.ui.theming.interfaces;

import com.velteno.crystal.ui.theming.ThemeDescriptionItem;

public interface ISkinnedViewDelegate
{
    String depressedImageForButtonOrTab(ThemeDescriptionItem item, String buttonOrTabName);

    String normalImageForButtonOrTab(ThemeDescriptionItem item, String buttonOrTabName);

    void buttonPressed(String elementId, String actionType, String href);
}
