/*
 * Models one themed view as an ordered list of items parsed from JSON and tied to the shared
 * master theme. fromJSON builds the items, then a second pass wraps every tab, button or switch as
 * a touchable item and records tab ids in order. Lookups search the list linearly by index or id;
 * item 0 supplies the view size, and the stretchy item is the first typed stretchytext. Scale
 * factors set here reach only the touchable wrappers.
 */
package com.velteno.crystal.ui.theming;

import android.content.Context;

import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.JSONUtils;
import com.velteno.crystal.utils.Size;
import com.velteno.crystal.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeDescription
{
    private static final String TAG = "ThemeDescription";
    private static final String THEME_DESCRIPTION_KEY_ITEMS_ARRAY = "items";
    private static final String THEME_DESCRIPTION_KEY_MAINTAINS_ASPECT_RATIO = "maintainsaspect";
    /**
     * Returned by indexOfStretchy when no item is stretchy.
     */
    private static final int NO_STRETCHY = -1; 

    MasterThemeDescription _masterThemeDescription = null;
    boolean _maintainsAspectRatio = true;
    private String _name = null;
    /**
     * Defaults to true and changes only through setDoesScale, never from JSON.
     */
    boolean _scales = true;
    ArrayList<ThemeDescriptionItem> _themeDescriptionItems = new ArrayList<ThemeDescriptionItem>();
    ArrayList<TouchableThemeDescriptionItem> _touchableItems = new ArrayList<TouchableThemeDescriptionItem>();
    ArrayList<String> _tabNames = new ArrayList<String>();

    private boolean _containsButtonOrTab = false;

    private ThemeDescription()
    {
    }

    /**
     * Any exception while parsing or building, including a non-Boolean maintainsaspect value, is
     * logged and becomes a null result.
     */
    public static ThemeDescription fromJSON(String name, String jsonString, MasterThemeDescription masterTheme)
    {
        ThemeDescription description = null;

        try
        {
            JSONObject jsonObj = JSONUtils.ParseJson(jsonString);
            description = fromJSON( name, jsonObj, masterTheme );
        }
        catch (Exception e)
        {
            if (DLog.isErrorLoggingEnabled())
            {
                DLog.error(TAG, "Error parsing JSON " + jsonString);
            }
        }

        return description;
    }

    public static ThemeDescription fromJSON( String name, JSONObject jsonObject, 
                                             MasterThemeDescription masterTheme )
    {
        ThemeDescription description = new ThemeDescription();
        description._name = name;
        description._masterThemeDescription = masterTheme;
        JSONArray jsonArray = null;

        try
        {
            // The items array is required; without it the description is null.
            jsonArray = jsonObject.getJSONArray( THEME_DESCRIPTION_KEY_ITEMS_ARRAY );
        }
        catch ( Exception e )
        {
            if (DLog.isErrorLoggingEnabled())
            {
                DLog.error( TAG, "Malformed ctd file", e );
            }

            return null;
        }

        Object maintainsAspectRatioData = jsonObject.opt( THEME_DESCRIPTION_KEY_MAINTAINS_ASPECT_RATIO );

        if ( maintainsAspectRatioData != null )
        {
            // The value must be a JSON boolean; anything else throws ClassCastException to the
            // caller.
            description._maintainsAspectRatio = (Boolean)maintainsAspectRatioData;
        }

        int ssize = jsonArray.length();

        for ( int i = 0; i < ssize; i++ )
        {
            JSONObject tdItemObj = null;

            try
            {
                tdItemObj = jsonArray.getJSONObject( i );
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
                // One non-object entry makes the whole description null rather than being skipped.
                return null;
            }

            ThemeDescriptionItem item = ThemeDescriptionItem.fromJSON( tdItemObj, masterTheme, description );
            description._themeDescriptionItems.add( item );
        }

        // The second pass walks the full list so touchables and tab names keep item order.
        ssize = description.size();

        for ( int i = 0; i < ssize; i++ )
        {
            ThemeDescriptionItem item = description.get( i );
            String type = item.type();

            boolean isTab = type.compareTo( "tab" ) == 0;
            boolean isButton = type.compareTo( "button" ) == 0;
            boolean isSwitch = type.compareTo( "switch" ) == 0;
            // Only these three types are touchable; matching is exact and case-sensitive.
            boolean canExplicitlyHandleTouch = isTab || isButton || isSwitch;

            if ( canExplicitlyHandleTouch == true )
            {
                description._containsButtonOrTab = true;
                description._touchableItems.add( new TouchableThemeDescriptionItem( item ) );

                if ( isTab == true )
                {
                    description._tabNames.add( item.id() );
                }
            }
        }

        return description;
    }

    private int indexOfStretchy()
    {
        int ssize = size();
        int stretchyIndex = NO_STRETCHY;

        for ( int i = 0; i < ssize; i++ )
        {
            ThemeDescriptionItem item = get( i );
            String type = item.type();

            // Items with a null or empty type are skipped; the first stretchytext match wins.
            if (StringUtils.isNullOrEmpty(type) == false)
            {
                boolean isStretchy = type.compareTo( "stretchytext" ) == 0;

                if ( isStretchy == true )
                {
                    stretchyIndex = i;
                    break;
                }
            }
        }

        return stretchyIndex;
    }

    /**
     * Appends without updating the touchable list, tab names or button flag, so added items take
     * part only in index and id lookups.
     */
    public void addThemeDescriptionItem( ThemeDescriptionItem item )
    {
        _themeDescriptionItems.add( item );
    }
    
    /**
     * Splits on every "text" and joins the first and last pieces: button1text gives button1,
     * buttontext2 gives button2, and ok with no "text" becomes okok. The -1 limit keeps the
     * trailing empty piece; without it button1text would give button1button1.
     */
    public ThemeDescriptionItem buttonForButtonTextId( String buttonTextId )
    {
        String[] elements = buttonTextId.split( "text", -1 );

        int numberElements = elements.length;
        String lastPart = elements[numberElements - 1];

        String buttonId = elements[0] + lastPart;
        return get( buttonId );
    }

    public boolean canExplicitlyHandleTouchEvents()
    {
        return _containsButtonOrTab;
    }

    public boolean containsTab( String tabName )
    {
        for ( String internalTabName : _tabNames )
        {
            if ( tabName.compareTo( internalTabName ) == 0 )
            {
                return true;
            }
        }
        
        return false;
    }

    public boolean doesScale()
    {
        return _scales;
    }

    public ThemeDescriptionItem get( int index )
    {
        return _themeDescriptionItems.get( index );
    }

    /**
     * Returns the first item whose id equals the argument, or null; the argument must be non-null.
     */
    public ThemeDescriptionItem get( String id )
    {
        ThemeDescriptionItem found = null;
        int ssize = size();

        for ( int i = 0; i < ssize; i++ )
        {
            ThemeDescriptionItem item = get( i );

            if ( id.compareTo( item.id() ) == 0 )
            {
                found = item;
                break;
            }
        }

        return found;
    }

    public boolean isStretchy()
    {
        return indexOfStretchy() != NO_STRETCHY;
    }

    public boolean maintainsAspectRatio()
    {
        return _maintainsAspectRatio;
    }

    public MasterThemeDescription masterTheme()
    {
        return _masterThemeDescription;
    }

    public String name()
    {
        return _name;
    }

    public void setDoesScale( boolean scales )
    {
        _scales = scales;
    }
    
    public void setMaintainsAspectRatio(boolean maintainsAspectRatio)
    {
        _maintainsAspectRatio = maintainsAspectRatio;
    }

    /**
     * Only touchable wrappers receive the factors.
     */
    public void setScaleFactors(float x, float y)
    {
        for (TouchableThemeDescriptionItem item : _touchableItems)
        {
            item.setScaleFactors(x, y);
        }
    }
    
    public int size()
    {
        return _themeDescriptionItems.size();
    }

    public ThemeDescriptionItem stretchy()
    {
        int index = indexOfStretchy();
        ThemeDescriptionItem stretchyItem = null;

        if ( index != NO_STRETCHY )
        {
            stretchyItem = get( index );
        }

        return stretchyItem;
    }

    public int tabCount()
    {
        return _tabNames.size();
    }
    
    public String tabNameAtIndex( int index )
    {
        // Out-of-range indexes give null rather than throwing.
        return (index >= 0 && index < tabCount() ) ? _tabNames.get( index ) : null;
    }

    @Override
    public String toString()
    {
        // Item strings are joined with no separator.
        String ret = new String();

        for ( int i = 0; i < _themeDescriptionItems.size(); ++i )
        {
            ThemeDescriptionItem item = _themeDescriptionItems.get( i );
            ret += item.toString();
        }

        return ret;
    }

    public List<TouchableThemeDescriptionItem> touchableItems()
    {
        // Returns the live list, so caller changes affect this description.
        return _touchableItems;
    }

    public Size unscaledViewSize()
    {
        // Item 0 stands for the whole view; an empty description throws IndexOutOfBoundsException
        // here and in viewSize.
        ThemeDescriptionItem parentItem = get(0);
        int width = parentItem.unscaledWidth();
        int height = parentItem.unscaledHeight();

        return new Size(width, height);
    }

    public Size viewSize(Context context)
    {
        ThemeDescriptionItem parentItem = get(0);
        // Uses the item's context-dependent size, unlike unscaledViewSize.
        int width = parentItem.width(context);
        int height = parentItem.height(context);

        return new Size(width, height);
    }
}
