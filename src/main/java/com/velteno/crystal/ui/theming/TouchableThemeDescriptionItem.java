/*
 * Wraps a theme item as a touch target. The constructor classifies the item's type as button, tab
 * or switch. The frame is the item's unscaled rectangle until setScaleFactors stores a scaled one,
 * which currentFrame then returns.
 */
package com.velteno.crystal.ui.theming;

import android.graphics.Rect;

public class TouchableThemeDescriptionItem
{
    public enum TouchableThemeDescriptionItemType
    {
        NotDefined,
        Button,
        Tab,
        Switch
    }

    private ThemeDescriptionItem mBaseItem;
    private Rect mTouchableRect = null;

    private TouchableThemeDescriptionItemType mTouchableType = TouchableThemeDescriptionItemType.NotDefined;

    /**
     * Type matching is exact and case-sensitive, and the base item's type must be non-null. Any
     * other type, such as "textinput", leaves the type as NotDefined.
     */
    public TouchableThemeDescriptionItem(ThemeDescriptionItem baseItem)
    {
        mBaseItem = baseItem;

        boolean isTab = mBaseItem.type().compareTo(ThemeDescriptionItem.THEME_DESCRIPTION_VALUE_TYPE_TAB) == 0;
        boolean isButton = mBaseItem.type().compareTo(ThemeDescriptionItem.THEME_DESCRIPTION_VALUE_TYPE_BUTTON) == 0;
        boolean isSwitch = mBaseItem.type().compareTo(ThemeDescriptionItem.THEME_DESCRIPTION_VALUE_TYPE_SWITCH) == 0;

        if (isButton)
        {
            mTouchableType = TouchableThemeDescriptionItemType.Button;
        }
        else if (isTab)
        {
            mTouchableType = TouchableThemeDescriptionItemType.Tab;
        }
        else if (isSwitch)
        {
            mTouchableType = TouchableThemeDescriptionItemType.Switch;
        }
    }

    public ThemeDescriptionItem baseItem()
    {
        return mBaseItem;
    }

    public Rect currentFrame()
    {
        // Until scale factors are set, an unscaled frame is built on each call and not stored
        Rect frame = mTouchableRect;

        if (frame == null)
        {
            int x = mBaseItem.unscaledX();
            int y = mBaseItem.unscaledY();
            int w = mBaseItem.unscaledWidth();
            int h = mBaseItem.unscaledHeight();

            frame = new Rect(x, y, x + w, y + h);
        }

        return frame;
    }

    /**
     * Each value is truncated separately, so right is int(x*sx) + int(w*sx). For x 10, w 101 and
     * scaleX 1.5, left is 15 and right is 15 + 151 = 166. The stored Rect itself is returned, and
     * a later call replaces it.
     */
    public Rect setScaleFactors(float scaleX, float scaleY)
    {
        int x = (int) (mBaseItem.unscaledX() * scaleX);
        int y = (int) (mBaseItem.unscaledY() * scaleY);
        int w = (int) (mBaseItem.unscaledWidth() * scaleX);
        int h = (int) (mBaseItem.unscaledHeight() * scaleY);

        mTouchableRect = new Rect(x, y, x + w, y + h);

        return mTouchableRect;
    }

    public TouchableThemeDescriptionItemType touchableType()
    {
        return mTouchableType;
    }

}
