/*
 * Shows a skinned achievement popup with a title and body at the bottom-right of a given parent
 * layout. The constructor builds a one-element UI description, loads its skin, sizes and anchors
 * the view, and wires touch and click to hide it. show() adds the view on the parent's UI thread
 * and schedules hide() after four seconds. hide() removes the view and tells the shared session
 * the achievement is done. A popup whose skin failed to load reports done at once.
 */
package com.velteno.crystal.ui.viewgroups;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velteno.crystal.PrivateSession;
import com.velteno.crystal.serverdata.UIDescription;
import com.velteno.crystal.serverdata.UIElement;
import com.velteno.crystal.ui.skinning.SkinnedView;
import com.velteno.crystal.ui.theming.ThemeDescription;
import com.velteno.crystal.ui.theming.Theming;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.HardwareUtils;

import java.io.IOException;

public class AchievementPopup extends RelativeLayout
{
    private UIDescription _description = null;
    private String _title = null;
    private String _body = null;
    private RelativeLayout _parent = null;
    private SkinnedView _popup;
    private ThemeDescription _themeDescription = null;
    private LayoutParams _alignBottom;

    public AchievementPopup (Context context, RelativeLayout viewParent, String title, String body)
    {
        super(context);
        _parent = viewParent;
        _title = title;
        _body = body;

        _description = UIDescription.uiDescriptionForPopup(_title, _body);

        // The type of the single popup element names the skin to load.
        String popupType = _description.singleElement().type();

        try
        {
            // If loading fails the popup has no view, and show() only tells the session it is done.
            _themeDescription = Theming.instance(context).getSkinDescription(popupType);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        float width = _themeDescription.viewSize(context).width();
        float height = _themeDescription.viewSize(context).height();

        // The scaled view size is computed first and, on tablets, overwritten by the unscaled
        // size. Both are truncated to int for the layout params, so 320.7 becomes 320.
        if (HardwareUtils.isTablet(context))
        {
            width = _themeDescription.unscaledViewSize().width();
            height = _themeDescription.unscaledViewSize().height();
        }

        _alignBottom = new LayoutParams((int)width, (int)height);
        _alignBottom.addRule(ALIGN_PARENT_BOTTOM);
        _alignBottom.addRule(ALIGN_PARENT_RIGHT);

        UIElement element = new UIElement(_description.flatUIElement());
        
        if(DLog.isInfoLoggingEnabled())
    	{
    		DLog.info("AchievementPopup", "Showing popup with size " + width + ", " + height);
    	}

        _popup = new SkinnedView(getContext(), element, _themeDescription, null, false, _alignBottom);
        _popup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent)
            {
                hide();
                // Returning false leaves the event unconsumed, so the click listener may also run
                // and call hide() again.
                return false;
            }
        });
        _popup.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hide();
            }
        });
    }

    public void hide()
    {
        ViewGroup parent = (ViewGroup)_popup.getParent();

        // hide() can run from touch, click and the delayed runnable. After the first removal the
        // parent is null, and only the session notification repeats.
        if (parent != null)
        {
            parent.removeView(_popup);
        }

        PrivateSession.sharedInstance().achievementFinishedDisplaying(this);
    }

    public void show()
    {
        if (_popup == null)
        {
            PrivateSession.sharedInstance().achievementFinishedDisplaying(this);
            return;
        }

        // View.post queues the add on the UI thread, so the view is attached after show() returns.
        _parent.post(new Runnable()
        {
            @Override
            public void run()
            {
            	if(DLog.isInfoLoggingEnabled())
            	{
            		DLog.info("AchievementPopup", "Adding popup");
            	}
                _parent.addView(_popup, _alignBottom);
            }
        });

        Runnable hidePopup = new Runnable()
        {
            @Override
            public void run()
            {
                hide();
            }
        };

        // The four-second delay counts from the show() call, not from when the posted add runs.
        _parent.postDelayed(hidePopup, 4000);
    }
}
