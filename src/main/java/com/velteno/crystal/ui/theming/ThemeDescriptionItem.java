/*
 * Wraps one themed UI element's attributes as a string-keyed map, filled either from a parsed JSON
 * object or, for the back bar, from two fixed entries. Accessors read values by the key constants
 * and cast them to the type they expect, so a stored value of another type makes the call throw
 * ClassCastException. Geometry comes in two forms: unscaled, straight from the map, and scaled,
 * multiplied by the device factors from IOSUtils. X and width use the X factor and the rest use
 * the Y factor. Colours are resolved by name through the shared master theme.
 */
package com.velteno.crystal.ui.theming;

import android.content.Context;

import com.velteno.crystal.utils.DictionaryUtils;
import com.velteno.crystal.utils.IOSUtils;
import com.velteno.crystal.utils.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ThemeDescriptionItem
{
    public final static String THEME_DESCRIPTION_KEY_BACKGROUND = "background";
    public final static String THEME_DESCRIPTION_KEY_COLOUR = "color";
    public final static String THEME_DESCRIPTION_KEY_DEPRESSED_IMAGE = "depressedimage";
    public final static String THEME_DESCRIPTION_KEY_HEIGHT = "h";
    public final static String THEME_DESCRIPTION_KEY_HREF = "href";
    public final static String THEME_DESCRIPTION_KEY_NORMAL_IMAGE = "image";
    public final static String THEME_DESCRIPTION_KEY_OFFLINE_IMAGE = "offlineimage";
    public final static String THEME_DESCRIPTION_KEY_ONLINE_IMAGE = "onlineimage";
    public final static String THEME_DESCRIPTION_KEY_ID = "id";
    public final static String THEME_DESCRIPTION_KEY_THEME_SRC = "themesrc";
    public final static String THEME_DESCRIPTION_KEY_TYPE = "type";
    public final static String THEME_DESCRIPTION_KEY_H_ALIGN = "halign";
    public final static String THEME_DESCRIPTION_KEY_V_ALIGN = "valign";
    public final static String THEME_DESCRIPTION_KEY_WIDTH = "w";
    public final static String THEME_DESCRIPTION_KEY_X = "x";
    public final static String THEME_DESCRIPTION_KEY_Y = "y";
    public final static String THEME_DESCRIPTION_KEY_MIN_SIZE = "minsize";
    public final static String THEME_DESCRIPTION_KEY_SIZE = "size";

    public static final String THEME_DESCRIPTION_VALUE_TYPE_BUTTON = "button";
    public static final String THEME_DESCRIPTION_VALUE_TYPE_TEXT_INPUT = "textinput";
    public static final String THEME_DESCRIPTION_VALUE_TYPE_TAB = "tab";
    public static final String THEME_DESCRIPTION_VALUE_TYPE_SWITCH = "switch";

    public static final String THEME_DESCRIPTION_VALUE_H_ALIGN_CENTRE = "center";
    public static final String THEME_DESCRIPTION_VALUE_H_ALIGN_LEFT = "left";
    public static final String THEME_DESCRIPTION_VALUE_H_ALIGN_RIGHT = "right";

    public static final String THEME_DESCRIPTION_VALUE_V_ALIGN_CENTRE = "center";

    public enum HorizontalAlignment
    {
        Left,
        Right,
        Centre
    }

    /**
     * Starts empty. fromJSON replaces it wholesale and set() writes into it afterwards.
     */
    private Map<String, Object> _internalData = new HashMap<String, Object>();
    /**
     * getColour and toString dereference this, so it must be non-null for those calls.
     */
    private MasterThemeDescription _masterTheme = null;

    private ThemeDescriptionItem(MasterThemeDescription masterTheme)
    {
        _masterTheme = masterTheme;
    }

    /**
     * Built without JSON. Only the type "back_bar" and a "backtext" of "Back" are stored, so the
     * geometry accessors find no x, y, w or h on such an item.
     */
    public static ThemeDescriptionItem backBarItem(MasterThemeDescription masterTheme)
    {
        ThemeDescriptionItem item = new ThemeDescriptionItem(masterTheme);
        item._internalData.put(THEME_DESCRIPTION_KEY_TYPE, "back_bar");
        item._internalData.put("backtext", "Back");

        return item;
    }

    public static ThemeDescriptionItem fromJSON(String jsonString, MasterThemeDescription masterTheme, ThemeDescription theme)
    {
        // Parses the text with JSONUtils and hands the object to the other overload, so both paths
        // build the map the same way.
        return fromJSON(JSONUtils.ParseJson(jsonString), masterTheme, theme);
    }

    public static ThemeDescriptionItem fromJSON(JSONObject obj, MasterThemeDescription masterTheme, ThemeDescription theme)
    {
        ThemeDescriptionItem item = new ThemeDescriptionItem(masterTheme);
        item._internalData = JSONUtils.jsonObjectToDictionary(obj);

        return item;
    }

    private float scaleX(Context context)
    {
        return IOSUtils.scaleX(context);
    }

    private float scaleY(Context context)
    {
        return IOSUtils.scaleY(context);
    }

    public String depressedButton()
    {
        return (String) get(THEME_DESCRIPTION_KEY_DEPRESSED_IMAGE);
    }

    public Object get(String key)
    {
        return DictionaryUtils.safeGet(_internalData, key);
    }

    public int getColour()
    {
        return getColour(THEME_DESCRIPTION_KEY_COLOUR);
    }

    /**
     * The value is treated as a colour name, and the master theme turns it into an int colour. A
     * non-String value throws ClassCastException at the cast.
     */
    public int getColour(String key)
    {
        String color;
        Object obj = get(key);
        color = (String)obj;
        return _masterTheme.getColor(color);
    }

    /**
     * Only the exact, case-sensitive strings "left" and "right" change the result. Any other text,
     * such as "center" or "Left", gives Centre. A null text makes compareTo throw
     * NullPointerException, so hasHAlign is the check to make first.
     */
    public HorizontalAlignment hAlign()
    {
        String text = (String)get(THEME_DESCRIPTION_KEY_H_ALIGN);
        HorizontalAlignment align = HorizontalAlignment.Centre;

        if (text.compareTo(THEME_DESCRIPTION_VALUE_H_ALIGN_LEFT) == 0)
        {
            align = HorizontalAlignment.Left;
        }
        else if (text.compareTo(THEME_DESCRIPTION_VALUE_H_ALIGN_RIGHT) == 0)
        {
            align = HorizontalAlignment.Right;
        }

        return align;
    }

    public boolean hasHAlign()
    {
        return hasKey(THEME_DESCRIPTION_KEY_H_ALIGN);
    }

    public boolean hasKey(String key)
    {
        return _internalData.containsKey(key);
    }

    public boolean hasMinSize()
    {
        return hasKey(THEME_DESCRIPTION_KEY_MIN_SIZE);
    }

    public boolean hasVAlign()
    {
        return hasKey(THEME_DESCRIPTION_KEY_V_ALIGN);
    }

    /**
     * Height is scaled by the Y factor, as are y, minSize and size.
     */
    public int height(Context context)
    {
        // Example: unscaled height 41 with scaleY 1.5 gives 61.5, which the int cast truncates to
        // 61.
        return (int) (unscaledHeight() * scaleY(context));
    }

    public String href()
    {
        return (String) get(THEME_DESCRIPTION_KEY_HREF);
    }

    public String id()
    {
        // Reads the map directly rather than through get(). A missing id yields null, which
        // isButtonText would then dereference.
        return (String) _internalData.get(THEME_DESCRIPTION_KEY_ID);
    }

    public boolean isButtonText()
    {
        // This is a substring test, so any id containing "buttontext", such as "title_buttontext",
        // counts.
        return id().contains("buttontext");
    }

    public MasterThemeDescription masterThemeDescription()
    {
        return _masterTheme;
    }

    public float minSize(Context context)
    {
        // Unlike height, nothing is truncated here: a minsize of 12.0 with scaleY 1.5 returns
        // 18.0.
        return scaleY(context) * unscaledMinSize();
    }

    public String normalButton()
    {
        return (String) get(THEME_DESCRIPTION_KEY_NORMAL_IMAGE);
    }

    public String offlineImagePath()
    {
        return (String) get(THEME_DESCRIPTION_KEY_OFFLINE_IMAGE);
    }

    public String onlineImagePath()
    {
        return (String) get(THEME_DESCRIPTION_KEY_ONLINE_IMAGE);
    }

    public void set(String key, Object value)
    {
        // Overwrites any earlier value for the key, including one loaded from JSON.
        _internalData.put(key, value);
    }

    public float size(Context context)
    {
        return scaleY(context) * unscaledSize();
    }

    @Override
    public String toString()
    {
        String separator = System.getProperty("line.separator");
        // Produces the master theme's text, a blank line, then the item's map, using the platform
        // line separator.
        return _masterTheme.toString() + separator + separator + DictionaryUtils.toString(_internalData);
    }

    public String type()
    {
        return (String) _internalData.get(THEME_DESCRIPTION_KEY_TYPE);
    }

    public int unscaledHeight()
    {
        // The cast unboxes an Integer. A missing key throws NullPointerException and a Double
        // value throws ClassCastException. unscaledWidth, unscaledX and unscaledY follow the same
        // rule.
        return (int)_internalData.get(THEME_DESCRIPTION_KEY_HEIGHT);

    }

    public float unscaledMinSize()
    {
        // By contrast, minsize and size must be stored as Double, and an Integer there throws
        // ClassCastException.
        return ((Double)(get(THEME_DESCRIPTION_KEY_MIN_SIZE))).floatValue();
    }

    public float unscaledSize()
    {
        return ((Double)(get(THEME_DESCRIPTION_KEY_SIZE))).floatValue();
    }

    public int unscaledWidth()
    {
        return (int)_internalData.get(THEME_DESCRIPTION_KEY_WIDTH);
    }

    public int unscaledX()
    {
        return (int)_internalData.get(THEME_DESCRIPTION_KEY_X);
    }

    public int unscaledY()
    {
        return (int)_internalData.get(THEME_DESCRIPTION_KEY_Y);
    }

    public boolean vAlign()
    {
        // Unlike hAlign, this checks the key first, so a missing valign returns false instead of
        // reaching compareTo. Only an exact "center" gives true; "top" gives false.
        if (hasVAlign())
        {
            String text = (String)get(THEME_DESCRIPTION_KEY_V_ALIGN);

            return text.compareTo(THEME_DESCRIPTION_VALUE_V_ALIGN_CENTRE) == 0;
        }
        else
        {
            return false;
        }
    }

    public int width(Context context)
    {
        // Example: unscaled width 100 with scaleX 0.75 gives 75.
        return (int) (unscaledWidth() * scaleX(context));
    }

    public int x(Context context)
    {
        return (int) (unscaledX() * scaleX(context));
    }

    public int y(Context context)
    {
        return (int) (unscaledY() * scaleY(context));
    }
}
