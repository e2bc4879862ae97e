package com.velteno.crystal.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * Map helpers; none of them tolerate a null map except safeGet.
 */
public class DictionaryUtils {
    /**
     * Returns null when the map is null or rejects a null key, instead of throwing.
     */
    @SuppressWarnings("unchecked")
    public static Object safeGet( Map map, Object key ) {

        Object result = null;

        try {
            result = map.get(key);
        } catch ( NullPointerException e ) {

        }

        return result;

    }

    @SuppressWarnings("unchecked")
    public static String toString( Map map ) {
        Iterator it = map.keySet().iterator();
        String retValue = new String();
        while ( it.hasNext() ) {
            Object key = it.next();
            String keyVal = key + " : " + map.get(key)
                    + System.getProperty("line.separator");
            retValue += keyVal;
        }
        return retValue;
    }

    /**
     * A method to take in an {@link Object}'s dictionary representation and
     * construct a URL encoded {@link String} representation of it.
     * 
     * @param dictionary
     *            The {@link Object}'s dictionary representation
     * @return The {@link Object}'s URL encoded {@link String} representation
     */
    public static String urlEncodeDictionary( Map<String, Object> dictionary ) {
        // Joins pairs as k1=v1&k2=v2, in the map's key order.
        String result = "";
        for ( String key : dictionary.keySet() ) {
            Object value = dictionary.get(key);

            String valueStr = null;
            // Only strings, numbers and booleans are encoded; any other non-null type leaves
            // valueStr null and encoding it then throws NullPointerException.
            if ( value instanceof String ) {
                valueStr = (String) value;
            } else if ( value instanceof Number || value instanceof Boolean ) {
                valueStr = value.toString();
            }

            // Null values are omitted entirely, with no key written.
            if ( value != null ) {
                try {
                    if ( result.length() > 0 ) result += "&";
                    result += URLEncoder.encode(key, "UTF-8") + "="
                            + URLEncoder.encode(valueStr, "UTF-8");

                } catch ( UnsupportedEncodingException e ) {
                    // This one is not possible we are using UTF-8.
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
