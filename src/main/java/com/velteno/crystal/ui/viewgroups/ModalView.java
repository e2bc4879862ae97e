/*
 * Shows one themed dialog as an overlay that covers a RelativeLayout parent. The constructor loads
 * the skin named by the UI element's type, sizes and centers a SkinnedView inside the given
 * bounds, and makes the overlay swallow touches. show() posts work to the parent. If a skin was
 * loaded and the delegate agrees, that work adds the overlay so it fills the parent, disables the
 * parent's other children and brings the overlay to the front. A button in the skin calls
 * buttonPressed, which runs hide() to detach the overlay and re-enable the children, then tells
 * the delegate which element was pressed.
 */
package com.velteno.crystal.ui.viewgroups;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.velteno.crystal.serverdata.UIDescription;
import com.velteno.crystal.ui.skinning.SkinnedView;
import com.velteno.crystal.ui.theming.ThemeDescription;
import com.velteno.crystal.ui.theming.ThemeDescriptionItem;
import com.velteno.crystal.ui.theming.Theming;
import com.velteno.crystal.ui.theming.interfaces.ISkinnedViewDelegate;
import com.velteno.crystal.ui.viewgroups.interfaces.IModalViewDelegate;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.HardwareUtils;
import com.velteno.crystal.utils.IOSUtils;
import com.velteno.crystal.utils.Size;

import java.io.IOException;

public class ModalView extends RelativeLayout implements ISkinnedViewDelegate {
    private static final String TAG = "ModalView";

    ThemeDescription mTheme = null;
    SkinnedView _view = null;

    RelativeLayout _parent = null;
    IModalViewDelegate _delegate;

    // Names of the buttons in the modal view's theme
    public static final String ENTER_BUTTON = "button1";
    public static final String CANCEL_BUTTON = "button2";


    public ModalView(Context context, UIDescription uiDescription, RelativeLayout parent, IModalViewDelegate delegate) {
        // Defaults the bounds to the parent's own area, where the overlay lies, so the parent should
        // already be laid out, or the rect is all zeros.
        this(context,uiDescription,parent,delegate, new Rect(0, 0, parent.getWidth(), parent.getHeight()));
    }

    /**
     * Bounds are in the parent's coordinates. The dialog is scaled down only when its unscaled
     * skin size exceeds them, and it is then centered in them through layout margins.
     */
    public ModalView(Context context, UIDescription uiDescription, RelativeLayout parent, IModalViewDelegate delegate, Rect bounds) {
        super(context);

        _delegate = delegate;

        _parent = parent;

        // Create the popup view
        String viewName = uiDescription.singleElement().type();

        try {
            // On an IOException mTheme stays null, the constructor adds no content, show() shows
            // nothing and viewSize() will throw.
            mTheme = Theming.instance(context).getSkinDescription(viewName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mTheme != null)
        {
            float width = this.mTheme.unscaledViewSize().width();
            float height = this.mTheme.unscaledViewSize().height();

            float boundsWidth = bounds.width();
            float boundsHeight = bounds.height();

            if ((width > boundsWidth) || (height > boundsHeight)) // If the view requires more space than the bounds allow scale it to fit
            {
                float availableWidth = boundsWidth - 5; // Keep a small margin inside the bounds
                float availableHeight = boundsHeight - 5;

                float scale = 1.0f;

                // Example: a 400x300 skin in 320x480 bounds gives scale 315 / 400 = 0.7875. The
                // height already fits, so the size becomes 315x236.25.
                if (width > boundsWidth)
                    scale = availableWidth / width;

                if (height > boundsHeight)
                    scale = scale < (availableHeight / height) ? scale : (availableHeight / height);

                width *= scale;
                height *= scale;
            }
            else
            {
                // A skin that fits is enlarged on phones by the same X factor on both sides, which
                // keeps its aspect ratio. On tablets it stays unscaled.
                if (!HardwareUtils.isTablet(context))
                {
                    width *= IOSUtils.scaleX(getContext());
                    height *= IOSUtils.scaleX(getContext());
                }
            }

            // The float sizes are truncated to whole pixels here.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)width, (int)height);
            // Centers the dialog with offset margins. For the example above, left is (320 - 315) /
            // 2 = 2 after truncation and top is (480 - 236.25) / 2 = 121, each plus the bounds
            // origin.
            params.setMargins((int)((boundsWidth - width) / 2) + bounds.left, (int)((boundsHeight - height) / 2) + bounds.top, 0, 0);

            // The skinned view reports button presses to this overlay through its delegate.
            _view = new SkinnedView(context, uiDescription.singleElement(), mTheme, null, false, params);
            _view.setDelegate(this);

            // Touches on the modal view should not be passed to the views underneath
            RelativeLayout.OnTouchListener touchListener = null;
            touchListener = new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            };
            this.setOnTouchListener(touchListener);


            addView(_view, params);


        }
    }

    /**
     * Reports the skin's size as the theme computes it for this context, not the size chosen in
     * the constructor.
     */
    public Size viewSize() {
        return new Size(this.mTheme.viewSize(this.getContext()).width(),this.mTheme.viewSize(this.getContext()).height());
    }

    /**
     * Both image hooks return null for any item and name.
     */
    @Override
    public String normalImageForButtonOrTab(ThemeDescriptionItem item, String buttonOrTabName) {
        return null;
    }

    @Override
    public String depressedImageForButtonOrTab(ThemeDescriptionItem item, String buttonOrTabName) {
        return null;
    }

    /**
     * The overlay is detached before the delegate hears of the press, so a later show() can attach
     * it again.
     */
    @Override
    public void buttonPressed(String elementId, String actionType, String href) {
        // At the moment buttons always cause the dialog view to be hidden

        this.hide();

        if (_delegate != null)
            _delegate.buttonPressed(this, elementId);
    }

    /**
     * Sets both clickable and enabled on each direct child of the parent, not on deeper
     * descendants. When called from show, the loop also reaches this overlay, because it was just
     * added.
     */
    private void setChildrenClickable(boolean clickable)
    {
        int childIndex = 0;
        int childCount = _parent.getChildCount();

        for(childIndex = 0; childIndex < childCount; childIndex++)
        {
            View child = _parent.getChildAt(childIndex);
            child.setClickable(clickable);
            child.setEnabled(clickable);
        }
    }

    public void hide() {
        if (DLog.isDebugLoggingEnabled())
            DLog.debug(TAG, "+hide");

        // When the overlay is not attached the parent is null, so removal is skipped and only the
        // children are re-enabled.
        ViewParent parent = this.getParent();
        if (DLog.isDebugLoggingEnabled())
            DLog.debug(TAG,"Parent is " + parent);

        if (parent instanceof ViewGroup) {
            if (DLog.isDebugLoggingEnabled()) DLog.debug(TAG,"Removing dialog " + this + " from parent " + parent);
            ((ViewGroup) parent).removeView(this);
            ((ViewGroup) parent).setEnabled(true);
        }

        // This runs after removal, so the loop no longer reaches this overlay.
        setChildrenClickable(true);

        if (DLog.isDebugLoggingEnabled())
            DLog.debug(TAG, "-hide");
    }

    /**
     * All work is posted to the parent's message queue, so show returns at once and the dialog
     * appears on a later pass of the UI thread.
     */
    public void show() {


        Runnable runnable = new Runnable() {
            @Override
            public void run() {


                if (DLog.isDebugLoggingEnabled())
                    DLog.debug(TAG, "+show");

                // A dialog without its skin has no buttons, so it is not shown.
                boolean shouldShowDialog = (mTheme != null) && _delegate.shouldShowDialog();

                if (DLog.isDebugLoggingEnabled())
                    DLog.debug(TAG, "About to show modal internet connection dialog = " + shouldShowDialog);

                if (shouldShowDialog) {
                    // Repeated calls do nothing while the overlay is attached, so it is never
                    // added twice.
                    if (ModalView.this.getParent() == null) {
                        try {
                            LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                            // An exception from addView is only logged, and the steps after it
                            // still run.
                            _parent.addView(ModalView.this, params);

                            if (DLog.isDebugLoggingEnabled()) DLog.debug(TAG, "Adding dialog "+ModalView.this+" to parent "+_parent);

                        } catch (Exception e) {
                            if (DLog.isDebugLoggingEnabled()) DLog.debug(TAG, "ModalView::show(), exception adding view", e);
                        }


                        setChildrenClickable(false);
                        // Turns clickable back on for this overlay, which the loop just above also
                        // reached.
                        ModalView.this.setClickable(true);
                        // Moves the overlay to the end of the parent's child order so it draws
                        // above its siblings.
                        _parent.bringChildToFront(ModalView.this);

                    }
                }

                if (DLog.isDebugLoggingEnabled())
                    DLog.debug(TAG, "-show");

            }
        };
        _parent.post(runnable);
    }
}
