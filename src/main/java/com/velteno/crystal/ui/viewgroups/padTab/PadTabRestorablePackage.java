/*
 * Restorable state for a pad tab that adds one rectangle to the base package. The rectangle is
 * stored as the reference passed in and is null until set.
 */
package com.velteno.crystal.ui.viewgroups.padTab;

import android.graphics.Rect;

import com.velteno.crystal.ui.restorable.RestorablePackage;

public class PadTabRestorablePackage extends RestorablePackage {

    private Rect _buttonPressedRect = null;

    public Rect buttonPressedRect() {
        return _buttonPressedRect;
    }

    public void setButtonPressedRect(Rect rect) {_buttonPressedRect = rect; }
}
