/*
 * Loads pull-tab overlay frames from the theme and picks the one for the current device type and
 * screen orientation. getFrameItem reloads the theme file for the requested edge on each call,
 * parses it with fromJson into a static two-level map, then indexes that by the phone or tablet
 * key and by the orientation name. The other static helpers scale fixed row heights by a given
 * factor, truncating to whole pixels.
 */
package com.velteno.crystal.ui.theming;

import android.content.Context;

import com.velteno.crystal.utils.HardwareUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PulltabFrameData
{
    /**
     * Unscaled heights; at scale 1.5 the first row 56 becomes 84, the tab 25 becomes 37 and the
     * border 9 becomes 13.
     */
    private static final float FIRST_ADVERT_ROW_HEIGHT = 56;
    private static final float PULL_TAB_TAB_HEIGHT = 25;
    private static final float BORDER_ROW = 9;

    /**
     * Top-level JSON keys separating phone frames from tablet frames.
     */
    private static final String PHONE_FRAME_KEY = "iPhoneFrames";
    private static final String TABLET_FRAME_KEY = "iPadFrames";

    public enum DeviceType
    {
        Phone,
        Pad
    };

    /**
     * toString gives the lower-case folder name used by reloadData, e.g. Bottom builds
     * pulltab/bottom/overlay_position.
     */
    public enum PullTabEdge
    {
        Bottom
        {
            @Override
            public String toString()
            {
                return "bottom";
            }
        },
        Right
        {
            @Override
            public String toString()
            {
                return "right";
            }
        },
        Top
        {
            @Override
            public String toString()
            {
                return "top";
            }
        },
        Left
        {
            @Override
            public String toString()
            {
                return "left";
            }
        }
    }

    /**
     * Shared cache replaced on every getFrameItem call; it holds only the most recently requested
     * edge.
     */
    private static Map<String,Map<String,FrameItem>> _items = null;

    public static int borderHeight(float scaleFactor)
    {
        return (int)(BORDER_ROW * scaleFactor);
    }

    private static String deviceTypeToFrameName(DeviceType type)
    {
        return (type == DeviceType.Phone) ? PHONE_FRAME_KEY : TABLET_FRAME_KEY;
    }

    public static int firstRowHeight(float scaleFactor)
    {
        return (int)(FIRST_ADVERT_ROW_HEIGHT * scaleFactor);
    }

    /**
     * Each top-level key must map to an array of objects with id, x, y, w and h, and the result
     * maps each key to its frames by id. A repeated id replaces the earlier frame; a missing field
     * throws JSONException.
     */
    public static Map<String,Map<String,FrameItem>> fromJson( String jsonString, Context context ) throws JSONException
    {
        JSONObject jsonObject = new JSONObject( jsonString );

        HashMap<String,Map<String,FrameItem>> output = new HashMap<String, Map<String,FrameItem>>();

        JSONArray orientations = jsonObject.names();
        
        for (int orientationIndex = 0; orientationIndex < orientations.length(); ++orientationIndex)
        {
            String orientation = orientations.getString( orientationIndex );
            JSONArray frameItemArray = jsonObject.getJSONArray( orientation );
            
            Map<String,FrameItem> frameItemMap = new HashMap<String,FrameItem>();
            
            for ( int frameItemIndex = 0; frameItemIndex < frameItemArray.length(); ++frameItemIndex )
            {
                JSONObject elementJson = frameItemArray.getJSONObject( frameItemIndex );

                String id = elementJson.getString( "id" );
                int x = elementJson.getInt( "x" );
                int y = elementJson.getInt( "y" );
                int w = elementJson.getInt( "w" );
                int h = elementJson.getInt( "h" );

                FrameItem frame = new FrameItem( id, x, y, w, h, context );
                frameItemMap.put( id, frame );
            }
            
            output.put( orientation, frameItemMap );
        }
        
        return output;
    }

    public static FrameItem getFrameItem( Context context, PullTabEdge edge, 
                                          DeviceType deviceType ) throws IOException, JSONException
    {
        // Must run first, since _items is filled only here.
        reloadData( context, edge );
        String frameKey = deviceTypeToFrameName( deviceType );
        String orientationKey = orientationToString( context );
        // Frames are looked up by the orientation string, so ids in the file must match the
        // orientation names; an id with no match gives null.
        Map<String,FrameItem> orientationData = _items.get( frameKey );
        return orientationData.get( orientationKey );
    }

    private static String orientationToString(Context context)
    {
        return HardwareUtils.screenOrientation( context ).toString();
    }

    public static int pullTabTabHeight(float scaleFactor)
    {
        return (int)(PULL_TAB_TAB_HEIGHT * scaleFactor);
    }

    private static void reloadData( Context context, PullTabEdge edge ) throws IOException, JSONException
    {
        String themedSubFolder = "pulltab/" + edge.toString() + "/overlay_position";
        
        // The theme content is parsed as JSON text straight away.
        String zippedTheme = Theming.instance( context ).getZippedTheme( themedSubFolder );
        _items = fromJson( zippedTheme, context );
    }
}
