/*
 * Bridges the virtual goods service to a Unity game or native code, passing maps of item names to
 * amounts across as plain strings. Outgoing maps become arrays of "name->amount" strings. Incoming
 * text holds such pairs joined by '[' and is parsed back into a map before being posted to the
 * CrystalVirtualGoods held by PrivateSession.sharedInstance(). A single instance, created when the
 * class loads and handed to CrystalVirtualGoods.setUnityDelegate, receives
 * crystalVirtualGoodsInfoUpdated. It forwards that update either as a JSON message to the Unity
 * object named by camera() or, outside Unity, to a native method carrying only the success flag.
 */
package com.velteno.crystal.unitySdk.wrappers;

import com.velteno.crystal.CrystalVirtualGoods;
import com.velteno.crystal.CrystalVirtualGoodsDelegate;
import com.velteno.crystal.PrivateSession;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.JSONUtils;
import com.velteno.crystal.utils.StringUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * UnityVirtualGoods is a utility class provided to ease interfacing with Unity.
 * It wraps the CrystalVirtualGoods for integration into Unity projects.
 *
 */
public class UnityVirtualGoods extends UnityCameraBase implements CrystalVirtualGoodsDelegate {

    /**
     * Separates a name from its amount within one pair, as in "gold->10.0"; split treats it as a
     * regex, where '-' and '>' are literal.
     */
    final private static String MAP_DELIMITER = "->";
    /**
     * A regular expression matching a literal '['; the escape is needed because '[' alone opens a
     * character class. It separates pairs in incoming maps and names in the locked-goods list.
     */
    final private static String DELIMITER = "\\[";

    private static UnityVirtualGoods mInstance = null;

    static {
        mInstance = new UnityVirtualGoods();
        CrystalVirtualGoods.setUnityDelegate(mInstance);
    }

    public static String[] balances() {
        Map<String, Double> balances = PrivateSession.sharedInstance().crystalVirtualGoods().balances();
        return mapToStringArray(balances);
    }

    /**
     * Builds the JSON text for Unity; goods and balances are each left out when that map is null,
     * so a message may carry only success.
     */
    private String createJSONVirtualGoodsUpdateInfo( boolean success,
            Map<String, Double> goods, Map<String, Double> balances ) throws JSONException {

        JSONObject json = new JSONObject();
        json.put("success", success);

        if ( goods != null ) {
            json.put("goods", JSONUtils.getJSON(goods));
        }

        if ( balances != null ) {
            json.put("balances", JSONUtils.getJSON(balances));
        }

        if ( DLog.isInfoLoggingEnabled() ) {
            DLog.info("Crystal", "createJSONVirtualGoodsUpdateInfo - json: " + json.toString());
        }

        return json.toString();
    }

    public static String[] goods() {
        Map<String, Double> goods = PrivateSession.sharedInstance().crystalVirtualGoods().goods();
        return mapToStringArray(goods);
    }

    public static boolean infoIsUptoDate() {
        return PrivateSession.sharedInstance().crystalVirtualGoods().infoIsUptoDate();
    }

    /**
     * Counts null, a zero-length array, or an array whose first element is null or empty as no
     * data; only the first element is checked.
     */
    private static boolean isUnityEmptyStringArray( String[] stringArray ) {
        return stringArray == null || stringArray.length < 1 || StringUtils.isNullOrEmpty(stringArray[0]);
    }

    /**
     * Produces one "key->value" string per entry in the map's iteration order, using
     * Double.toString, so an amount of 10 becomes "gold->10.0". A null map yields a zero-length
     * array, never null.
     */
    protected static String[] mapToStringArray( Map<String, Double> map ) {
        String[] array;
        if ( map != null ) {
            array = new String[map.size()];
            int i = 0;
            for ( String key : map.keySet() ) {
                array[i] = key + MAP_DELIMITER + map.get(key).toString();
                i++;
            }
        } else {
            array = new String[0];
        }
        return array;
    }

    private native void nativeCrystalVirtualGoodsInfoUpdated( boolean success );

    public static void postBalances( String array ) {
        Map<String, Double> balances = stringToMap(array);
        PrivateSession.sharedInstance().crystalVirtualGoods().postBalances(balances);
    }

    public static void postGoods( String dictionary ) {
        Map<String, Double> goods = stringToMap(dictionary);
        PrivateSession.sharedInstance().crystalVirtualGoods().postGoods(goods);
    }

    public static void postGoodsAndBalances( String itemDictionary,
            String balanceDictionary ) {
        Map<String, Double> items = stringToMap(itemDictionary);
        Map<String, Double> balances = stringToMap(balanceDictionary);
        PrivateSession.sharedInstance().crystalVirtualGoods().postGoodsAndBalances(items, balances);
    }

    /**
     * Null or empty input passes null to the service; otherwise the text is split on '[' and the
     * pieces go into a set, so "sword[shield[sword" gives {sword, shield}.
     */
    public static void setLockedGoods( String array ) {

        Set<String> lockedGoods = null;

        if ( !StringUtils.isNullOrEmpty(array) ) {

            String[] resultArray = array.split(DELIMITER);

            // A string made only of '[' characters splits into a zero-length array, so lockedGoods
            // also stays null then.
            if ( resultArray != null && resultArray.length > 0 ) {
                lockedGoods = new HashSet<String>();
                for ( String element : resultArray ) {
                    lockedGoods.add(element);
                }
            }
        }

        PrivateSession.sharedInstance().crystalVirtualGoods().setLockedGoods(lockedGoods);
    }

    public static void startUpdating() {
        PrivateSession.sharedInstance().crystalVirtualGoods().startUpdating();
    }

    /**
     * Each element must contain "->" followed by text Double.parseDouble accepts, otherwise
     * result[1] throws ArrayIndexOutOfBoundsException or parsing throws NumberFormatException. A
     * repeated key keeps its last value, and empty input returns null rather than an empty map.
     */
    protected static Map<String, Double> stringArrayToMap( String[] array ) {

        Map<String, Double> map = null;

        if ( !isUnityEmptyStringArray(array) ) {

            map = new HashMap<String, Double>();

            for ( String element : array ) {
                String[] result = element.split(MAP_DELIMITER);
                map.put(result[0], Double.parseDouble(result[1]));
            }
        }

        return map;
    }

    /**
     * Example: "gold->10[gems->2.5" splits into "gold->10" and "gems->2.5", giving gold=10.0 and
     * gems=2.5; null or empty text yields null, which the post methods forward unchanged.
     */
    private static Map<String, Double> stringToMap( String dictionary ) {

        Map<String, Double> dictionaryMap = null;

        if ( !StringUtils.isNullOrEmpty(dictionary) ) {

            String[] resultArray = dictionary.split(DELIMITER);
            dictionaryMap = stringArrayToMap(resultArray);
        }

        return dictionaryMap;
    }

    public static void updateNow() {
        PrivateSession.sharedInstance().crystalVirtualGoods().updateNow();
    }

    @Override
    public void crystalVirtualGoodsInfoUpdated( boolean success,
            Map<String, Double> goods, Map<String, Double> balances ) {

        // Only the Unity path carries goods and balances; the native callback receives just the
        // success flag.
        if ( UnityCrystalSession.isRunningUnity() ) {

            try {
                UnityPlayer.UnitySendMessage(camera(), "DoCrystalVirtualGoodsInfoUpdated",
                        createJSONVirtualGoodsUpdateInfo(success, goods, balances));
            } catch ( JSONException e ) {
                if ( DLog.isInfoLoggingEnabled() ) {
                    DLog.info("Crystal", "crystalVirtualGoodsInfoUpdated - Unable to generate JSON Update Info");
                }
                if ( DLog.isInfoLoggingEnabled() ) {
                    DLog.info("Crystal", "crystalVirtualGoodsInfoUpdated: " + e.getMessage());
                }
            }
        } else {
            this.nativeCrystalVirtualGoodsInfoUpdated(success);
        }

    }

}
