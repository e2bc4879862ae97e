/*
 * Wraps a theme-wide settings map built from JSON and exposes typed table and button styling
 * values from it. Instances come only from the fromJSON overloads; the string form parses and
 * delegates. Integer settings are read straight from the map and unboxed, while colours go through
 * getObject and getColor, which accepts hex with or without a leading '#' or a colour name.
 */
package com.velteno.crystal.ui.theming;

import android.graphics.Color;

import com.velteno.crystal.utils.DictionaryUtils;
import com.velteno.crystal.utils.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MasterThemeDescription 
{

    /**
     * Keys looked up in the parsed map; they must match the JSON keys exactly.
     */
    private static final String THEME_DESCRIPTION_KEY_DEFAULT_BUTTON_LIGHTEN = "defaultbuttonlighten";
    private static final String THEME_DESCRIPTION_KEY_TABLE_BG_COLOUR = "tablebackgroundcolor";
    private static final String THEME_DESCRIPTION_KEY_TABLE_GROUP_HEADER_COLOUR = "tablegroupheadercolor";
    private static final String THEME_DESCRIPTION_KEY_TABLE_GROUP_HEADER_HEIGHT = "tablegroupheaderheight";
    private static final String THEME_DESCRIPTION_KEY_TABLE_ITEMS_HAVE_SEPERATOR = "tableitemshaveseparator";
    private static final String THEME_DESCRIPTION_KEY_TABLE_ITEMS_SEPERATOR_COLOUR = "tableitemseparatorcolor";
    private static final String THEME_DESCRIPTION_KEY_TABLE_SCROLLING_INDICATOR_COLOUR = "tablescrollindicatorcolor";
  
    private Map<String, Object> _internalData = new HashMap<String, Object>();

    private MasterThemeDescription()
    {
    }

    public static MasterThemeDescription fromJSON(String jsonString)
    {
        JSONObject jsonObj = JSONUtils.ParseJson(jsonString);
        return fromJSON(jsonObj);
    }

    public static MasterThemeDescription fromJSON(JSONObject jsonObj)
    {
        MasterThemeDescription description = new MasterThemeDescription();
        // Replaces the empty initial map with the converted JSON contents.
        description._internalData = JSONUtils.jsonObjectToDictionary(jsonObj);
        return description;
    }

    public int defaultButtonLighten()
    {
        // The key must be present and hold an Integer: a missing key unboxes null and throws
        // NullPointerException, another type throws ClassCastException; the same holds for the
        // other Integer getters.
        return ((Integer)_internalData.get(THEME_DESCRIPTION_KEY_DEFAULT_BUTTON_LIGHTEN)).intValue();
    }

    /**
     *  Parses a colour string in to an int representation of the colour, only works for hex strings and commonly
     *  known colour names.
     *  supported hex formats: #RRGGBB or #AARRGGBB
     */
    public int getColor(String key)  throws IllegalArgumentException, NullPointerException
    {
        String colourString = (String)getObject(key);
        int colour;

        try
        {
            // '#' is prefixed first so bare hex such as FF0000 parses; a name such as white fails
            // here as #white and is retried below unchanged.
            colour = Color.parseColor("#" + colourString);
        }
        catch( IllegalArgumentException iae ) // if the preceding '#' was omitted, the argument will also be checked for color names as a fallback.
        {
            try
            {
                // A value already starting with '#' fails above with a doubled '#' and parses
                // here.
                colour = Color.parseColor(colourString);
            }
            catch( IllegalArgumentException e )  //the color name doesn't exist or the HEX string has the wrong syntax
            {
                throw new IllegalArgumentException("Error parsing the string " + colourString + " to a colour. Expected format is #RRGGBB or #AARRGGBB or colour name such as white" );
            }
        }

        return colour;
    }

    /**
     *  Gets the data at a given key
     */
    public Object getObject(String key)
    {
        return DictionaryUtils.safeGet(_internalData, key);
    }

    public int tableBackgroundColour()
    {
        return getColor(THEME_DESCRIPTION_KEY_TABLE_BG_COLOUR);
    }

    public int tableGroupHeaderColour()
    {
        return getColor(THEME_DESCRIPTION_KEY_TABLE_GROUP_HEADER_COLOUR);
    }

    public int tableGroupHeaderHeight()
    {
        return ((Integer)_internalData.get(THEME_DESCRIPTION_KEY_TABLE_GROUP_HEADER_HEIGHT)).intValue();
    }

    public boolean tableItemsHaveSeperator()
    {
        // Any positive integer means separators are shown; zero or a negative value means none.
        return ((Integer)_internalData.get(THEME_DESCRIPTION_KEY_TABLE_ITEMS_HAVE_SEPERATOR)).intValue() > 0;
    }

    public int tableItemsSeperatorColour()
    {
        return getColor(THEME_DESCRIPTION_KEY_TABLE_ITEMS_SEPERATOR_COLOUR);
    }

    public int tableScrollingIndicatorColour()
    {
        return getColor(THEME_DESCRIPTION_KEY_TABLE_SCROLLING_INDICATOR_COLOUR);
    }

    @Override
    public String toString()
    {
        return DictionaryUtils.toString(_internalData);
    }
}
