package com.velteno.crystal.ui.viewgroups.interfaces;

import com.velteno.crystal.ui.viewgroups.ModalView;

/**
 * Callbacks a ModalView uses to decide whether to appear and to report button presses.
 */
public interface IModalViewDelegate {
    /**
     * Asked on the UI thread each time show() runs; false skips the show.
     */
    public boolean shouldShowDialog(); //Determine if the modal view is currently expecting to be enabled/shown

    public void buttonPressed(ModalView modalView, String path);
}
