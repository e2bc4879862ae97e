/*
 * Holds a server-sent screen description as a JSON object in the inherited _mainDataDictionary,
 * and answers queries about it or edits it in place. The expected shape has top-level "title",
 * "uitype", "cache", "tabs" and "uidata" keys, plus a "groups" array whose objects carry a "title"
 * and an "items" array of element objects. Static factories build dialog and popup descriptions
 * with no URL by wrapping one element map under "uidata". Readers walk groups and items and return
 * null, zero, false or UIType.Unknown when keys are missing, while editors rebuild a group's items
 * array and write it back through setItemsInGroup. The prefetch methods look up each linked URL
 * through a FetchInterface and queue ImageData or new UIDescription objects for anything not
 * already fresh this session.
 */
package com.velteno.crystal.serverdata;

import com.velteno.crystal.utils.ServerUtils;
import com.velteno.crystal.http.FetchInterface;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance is tagged AbstractServerDataType.UIDescription by its constructor, and the
 * prefetch methods queue either these or ImageData objects through the same FetchInterface.
 */
public class UIDescription extends AbstractServerData {
    /**
     * Log tag used only by flatUIElement; the other methods log under "Crystal" or
     * "UIDescription".
     */
    private static String TAG = "UIDescription";

	/**
	 * Value of uiType(): the three table kinds come from the exact lowercase "uitype" strings, and
	 * Unknown covers a null dictionary, a missing key and any other string, such as the
	 * "dialog_onebutton" or "popup" values the static factories store.
	 */
	public enum UIType {
		Unknown,
		GroupedTable,
		PlainTable,
		TopLevel
	}

	// field names for the ui description
    private static final String KUIDescViewTitle = "title";
    private static final String KUIDescViewGroups = "groups";
    private static final String KUIDescViewTabs = "tabs";
    /**
     * Top-level key read by uiType(); the static factories also write it, with an element type
     * rather than a table kind as its value.
     */
    private static final String KUIDescViewUiType = "uitype";
    /**
     * Key of the single element object that flatUIElement and singleElement read and that
     * uiDescriptionForElement fills; it holds the same string as UI_DESCRIPTION_KEY_UI_DATA.
     */
    private static final String KUIDescViewGlobalNavUi = "uidata";

    /**
     * Top-level key whose one string value is tested by substring for each flag below, so a value
     * such as "basedata mutable" turns on more than one isCacheControl method.
     */
    private static final String KUIDescCacheControl = "cache";

    // types of cache control
    private static final String KUIDescCacheControlInitial = "basedata";
    private static final String KUIDescCacheControlUpdatePlayerData = "update_user_data";
    private static final String KUIDescCacheControlUpdateGlobalNav = "update_global_nav";
    private static final String KUIDescCacheControlMutable = "mutable";
    private static final String KUIDescCacheControlSwitchedUser = "switched_user";
    private static final String KUIDescCacheControlNoCache = "no_cache";

    /**
     * Same literal as the view title key, but titleForGroup reads it from inside each group object
     * rather than from the top level.
     */
    private static final String KUIDescGroupTitle = "title";
    private static final String KUIDescGroupItems = "items";

    // field names for elements
    private static final String KUIDescElementType = "type";
    /**
     * Element link: containsActivateUi scans it for the activate-UI URLs, and
     * queuePrefetchItemsWithBasePriority fetches it when the item also has a prefetch value.
     */
    private static final String KUIDescElementHref = "href";
    /**
     * Only the presence of this key matters to uiElementForRedirect; its value is not read here.
     */
    private static final String KUIDescElementRedirect = "redirect";
    /**
     * Integer sub-priority: items without it read as -1 and are not prefetched, and a value of
     * zero or more is passed on unchanged as the queue sub-priority.
     */
    private static final String KUIDescElementPrefetch = "prefetch";

    /**
     * Keys the dialog and popup factories write into the element map stored under "uidata".
     */
    public static final String UI_DESCRIPTION_KEY_TYPE = "type";
    public static final String UI_DESCRIPTION_KEY_TITLE = "title";
    public static final String UI_DESCRIPTION_KEY_UI_TYPE = "uitype";
    public static final String UI_DESCRIPTION_KEY_BODY = "body";
    public static final String UI_DESCRIPTION_KEY_UI_DATA = "uidata";
    public static final String UI_DESCRIPTION_KEY_BUTTON_TEXT_1 = "buttontext1";
    public static final String UI_DESCRIPTION_KEY_BUTTON_TEXT_2 = "buttontext2";

    /**
     * Exact, case-sensitive strings that uiType() maps to PlainTable, GroupedTable and TopLevel;
     * "PlainTable" written with capitals gives Unknown.
     */
    private static final String KUIDescUITypePlain = "plaintable";
    private static final String KUIDescUITypeGrouped = "groupedtable";
    private static final String KUIDescUITypeTopLevel = "toplevel";

    public static final String UI_DESCRIPTION_ELEMENT_TYPE_DIALOG_ONE_BUTTON = "dialog_onebutton";
    public static final String UI_DESCRIPTION_ELEMENT_TYPE_DIALOG_TWO_BUTTON = "dialog_twobutton";
    public static final String UI_DESCRIPTION_ELEMENT_TYPE_TAB = "tab";
    public static final String UI_DESCRIPTION_ELEMENT_TYPE_BUTTON = "button";
    public static final String UI_DESCRIPTION_ELEMENT_TYPE_SWITCH = "switch";
    public static final String UI_DESCRIPTION_ELEMENT_TYPE_ONE_LINE_TEXT = "onelinetext";
    public static final String UI_DESCRIPTION_ELEMENT_TYPE_MULTI_LINE_TEXT = "multilinetext";
    public static final String UI_DESCRIPTION_ELEMENT_TYPE_STRETCHY_TEXT = "stretchytext";
    public static final String UI_DESCRIPTION_ELEMENT_TYPE_IMAGE = "image";
    public static final String UI_DESCRIPTION_ELEMENT_TYPE_ONLINE_STATUS = "onlinestatus";

    public static final String UI_DESCRIPTION_URL_EARN_VC = "crystal-earnvc";
    public static final String UI_DESCRIPTION_URL_BUY_VIRTUAL_CURRENCY = "crystal://buyvirtualcurrency";
    public static final String UI_DESCRIPTION_URL_STRING_ACTIVATE_UI = "crystal://activateui";
    public static final String UI_DESCRIPTION_URL_STRING_DEACTIVATE_UI = "crystal://deactivateui";
    public static final String UI_DESCRIPTION_URL_CHALLENGE_START = "crystal://startchallenge";
    public static final String UI_DESCRIPTION_URL_SUGGEST_SMS = "suggest_via_sms.cuid?suggest=1";

    /**
     * Absolute URLs formed by prefixing ServerUtils.CRYSTAL_SERVER when the class is initialised.
     */
    public static final String UI_DESCRIPTION_FILE_SPLASH = ServerUtils.CRYSTAL_SERVER + "/ui/splash.cuid";
    public static final String UI_DESCRIPTION_FILE_GLOBAL_NAV = ServerUtils.CRYSTAL_SERVER + "/ui/globalnav.cuid";
    public static final String UI_DESCRIPTION_FILE_LOG_OUT = ServerUtils.CRYSTAL_SERVER + "/ui/logout";

    public static final String UI_DESCRIPTION_ELEMENT_ID_BACK_BUTTON = "backbutton";
    public static final String UI_DESCRIPTION_ELEMENT_ID_CLOSE_BUTTON = "closebutton";

    public static final String UI_DESCRIPTION_URL_FACEBOOK_LOGIN = "crystal://facebooklogin";
    public static final String UI_DESCRIPTION_URL_FACEBOOK_LOGOUT = "crystal://facebooklogout";
    public static final String UI_DESCRIPTION_URL_FACEBOOK_PUBLISH = "crystal://facebookpublish";
    public static final String UI_DESCRIPTION_URL_TWITTER_LOGIN = "crystal://twitterlogin";
    public static final String UI_DESCRIPTION_URL_TWIITER_LOGOUT = "crystal://twitterlogout";
    public static final String UI_DESCRIPTION_URL_TWITTER_PIN = "crystal://twitterpin";

    public static final String UI_DESCRIPTION_URL_YOUTUBE_V2 = "crystal-uiwebview://www.youtube.com/v/";
    public static final String UI_DESCRIPTION_URL_YOUTUBE = "crystal-http://www.youtube.com/watch?v=";

    private static final String KUrlSchemeActivateUiAtLocation = "crystal-activateui://";
    private static final String KUrlSchemeActivateUiAsGuestAtLocation = "crystal-activateuiasguest://";

    /**
     * containsActivateUi looks for these; because the guest form begins with the plain form, a
     * substring match on the first alone already accepts both.
     */
    private static final String KUrlSchemeActivateUi = "crystal://activateui";
    private static final String KUrlSchemeActivateUiAsGuest = "crystal://activateuiasguest";

    /**
     * Wraps one element map into a description with no URL: the result's dictionary has "uitype"
     * set to uiType and "uidata" set to data, so singleElement or flatUIElement can read the
     * element back. The object has FetchPriority.Unknown, sub-priority 0 and no groups, so the
     * group methods on it report zero, null or false. Returns null if JSONUtils.getJSON throws
     * JSONException.
     */
    public static UIDescription uiDescriptionForElement(Map<String, Object> data, String uiType) {

        UIDescription uiDesc = null;
        try {
            Map<String, Object> dataDictionary = new HashMap<String, Object>();
            dataDictionary.put("uitype", uiType);
            dataDictionary.put(UI_DESCRIPTION_KEY_UI_DATA, data);
            // Constructed before the conversion so the dictionary can be assigned to it directly;
            // a failure in getJSON discards it.
            uiDesc = new UIDescription(null, FetchPriority.Unknown, 0);
            uiDesc._mainDataDictionary = JSONUtils.getJSON(dataDictionary);
        } catch (JSONException e) {

            // A partly built object is never returned: on a conversion failure the caller gets
            // null.
            uiDesc = null;
        }

        return uiDesc;

    }

    /**
     * Fixed English strings, not localised here; the result is a one-button dialog description, or
     * null if the conversion fails.
     */
    public static UIDescription uiDescriptionForInternetConnectionError() {
        final String titleString = "Internet Unavailable";
        final String bodyString = "You are not currently connected to the Internet.\n\nPlease try again later";
        final String buttonString = "OK";
        return uiDescriptionForOneButtonDialog(titleString, bodyString, buttonString);
    }


    /**
     * Sets dialog_onebutton both as the element's type and as the top-level "uitype", so uiType()
     * on the result gives Unknown while the element's own type tells the dialog kind. Only
     * buttontext1 is set.
     */
    public static UIDescription uiDescriptionForOneButtonDialog(String titleString, String bodyString, String buttonString) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(UI_DESCRIPTION_KEY_TITLE, titleString);
        data.put(UI_DESCRIPTION_KEY_BODY, bodyString);
        data.put(UI_DESCRIPTION_KEY_BUTTON_TEXT_1, buttonString);
        data.put(UI_DESCRIPTION_KEY_TYPE, UI_DESCRIPTION_ELEMENT_TYPE_DIALOG_ONE_BUTTON);
        return uiDescriptionForElement(data, UI_DESCRIPTION_ELEMENT_TYPE_DIALOG_ONE_BUTTON);
    }


    /**
     * Like the one-button dialog, but with type "popup" at both levels and no button text keys.
     */
    public static UIDescription uiDescriptionForPopup(String titleString, String bodyString) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(UI_DESCRIPTION_KEY_TITLE, titleString);
        data.put(UI_DESCRIPTION_KEY_BODY, bodyString);
        data.put(UI_DESCRIPTION_KEY_TYPE, "popup");
        return uiDescriptionForElement(data, "popup");
    }

    /**
     * The two button labels go to buttontext1 and buttontext2 in argument order; the type is
     * dialog_twobutton at both levels.
     */
    public static UIDescription uiDescriptionForTwoButtonDialog(String titleString, String bodyString, String button1String, String button2String) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(UI_DESCRIPTION_KEY_TITLE, titleString);
        data.put(UI_DESCRIPTION_KEY_BODY, bodyString);
        data.put(UI_DESCRIPTION_KEY_BUTTON_TEXT_1, button1String);
        data.put(UI_DESCRIPTION_KEY_BUTTON_TEXT_2, button2String);
        data.put(UI_DESCRIPTION_KEY_TYPE, UI_DESCRIPTION_ELEMENT_TYPE_DIALOG_TWO_BUTTON);
        return uiDescriptionForElement(data, UI_DESCRIPTION_ELEMENT_TYPE_DIALOG_TWO_BUTTON);
    }

    /**
     * Stores the URL and fetch priorities only; the JSON dictionary is not set here, and
     * uiDescriptionForElement assigns it directly after construction. The prefetch code creates
     * instances with a real URL, while the factories pass null.
     */
    public UIDescription(final String url, final FetchPriority priority, final int subPriority) {
        super();
        _type = AbstractServerDataType.UIDescription;
        setUrl(url);
        _fetchPriority = priority;
        _subPriority = subPriority;
    }

    /**
     * Puts a "back_bar" item at the front of the first group unless one is already there. The
     * other groups and the first group's other fields stay. If there are no groups or the first
     * group has no items, getJSONObject(0) throws and nothing changes.
     */
    public void addBackbar() {
        // if we have a valid data dictionary
        if (_mainDataDictionary != null) {
            try {
                JSONArray items = _mainDataDictionary.getJSONArray(KUIDescViewGroups)
                        .getJSONObject(0)
                        .getJSONArray(KUIDescGroupItems);

                // Only the first item can count as an existing back bar; a back_bar further down
                // the list does not stop the insert.
                JSONObject backbarDictionary = items.getJSONObject(0);
                boolean performAdd = true;

                if (backbarDictionary.has(UI_DESCRIPTION_KEY_TYPE)) {
                    if (backbarDictionary.getString(UI_DESCRIPTION_KEY_TYPE).compareTo("back_bar") == 0) {
                        performAdd = false;
                    }
                }

                if (performAdd == true) {

                    backbarDictionary = new JSONObject();
                    backbarDictionary.put(UI_DESCRIPTION_KEY_TYPE, "back_bar");
                    backbarDictionary.put("backtext", "Back");

                    // A fresh array is built and then stored under "items". If any old item is not
                    // a JSON object, getJSONObject throws before that store, and the group keeps
                    // its old items.
                    JSONArray itemsArray = new JSONArray();
                    itemsArray.put(backbarDictionary);

                    // copy the existing items after the back bar
                    for (int index = 0; index < items.length(); ++index) {
                        JSONObject currentObject = items.getJSONObject(index);
                        itemsArray.put(currentObject);
                    }

                    _mainDataDictionary.getJSONArray(KUIDescViewGroups).getJSONObject(0).put(KUIDescGroupItems, itemsArray);
                }

            } catch (JSONException ex) {
                // Errors are printed and swallowed, so callers cannot tell whether the bar was
                // added.
                ex.printStackTrace();
            }
        }
    }

    public boolean containsActivateUi() {
        boolean containsActivateUi = false;
        if (_mainDataDictionary != null) {
            JSONArray groups = _mainDataDictionary.optJSONArray(KUIDescViewGroups);
            if (groups != null) {
                for (int iGroup = 0; iGroup < groups.length(); iGroup++) {
                    JSONObject group = groups.optJSONObject(iGroup);
                    if (group != null) {
                        JSONArray items = group.optJSONArray(KUIDescGroupItems);
                        if (items != null) {
                            for (int iItem = 0; iItem < items.length(); iItem++) {
                                JSONObject item = items.optJSONObject(iItem);
                                if (item != null) {
                                    String href = item.optString(KUIDescElementHref);

                                    if (href != null) {

                                        int index = href.indexOf(KUrlSchemeActivateUi);
                                        int index2 = href.indexOf(KUrlSchemeActivateUiAsGuest);

                                        if (href.compareTo(KUrlSchemeActivateUi) == 0 || href.compareTo(KUrlSchemeActivateUiAsGuest) == 0
                                                || index >= 0 || index2 >= 0) {
                                            return true;
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return containsActivateUi;
    }

    /**
     * Scans every group's items for an exact, case-sensitive match of the "type" string and stops
     * at the first hit. Tabs and the "uidata" element are not searched.
     */
    public boolean containsUiElementOfType(String type) {
        boolean containsUiElementOfType = false;

        if (_mainDataDictionary != null) {
            JSONArray groups = _mainDataDictionary.optJSONArray(KUIDescViewGroups);
            if (groups != null) {
                for (int iGroup = 0; iGroup < groups.length(); iGroup++) {
                    JSONObject group = groups.optJSONObject(iGroup);
                    if (group != null) {
                        JSONArray items = group.optJSONArray(KUIDescGroupItems);
                        if (items != null) {
                            for (int iItem = 0; iItem < items.length(); iItem++) {
                                JSONObject item = items.optJSONObject(iItem);
                                if (item != null) {
                                    String t = item.optString(KUIDescElementType);
                                    if ((t != null) && (t.compareTo(type) == 0)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return containsUiElementOfType;
    }

    /**
     * Reports the inherited _doNotCache flag as is; the isCacheControl methods below read the
     * "cache" string and do not set this flag.
     */
    @Override
    public boolean doNotCache() {
        return _doNotCache;
    }

    /**
     * Returns a new UIElement wrapping the item object at the two indexes. After logging, it
     * returns null if the group, its items array or the item is missing or not an object;
     * out-of-range indexes raise JSONException and are handled the same way.
     */
    public UIElement elementForItemInGroup(int groupIndex, int itemIndex) {
        UIElement elementDescription = null;
        // The assert fires only with assertions enabled; the following if guards the null case at
        // run time either way.
        assert (_mainDataDictionary != null);
        if (_mainDataDictionary != null) {
            try {
                JSONArray items = getItemsInGroup(groupIndex);
                elementDescription = new UIElement(items.getJSONObject(itemIndex));

            } catch (JSONException ex) {
                if (DLog.isErrorLoggingEnabled())
                    DLog.error("Crystal", "UIDescription - error getting element for item in group", ex);
            }
        }
        return elementDescription;
    }

    /**
     * Reads the top-level "tabs" array, not the groups; returns null after logging if the array or
     * the object at iTab is missing.
     */
    public UIElement elementForTab(int iTab) {
        assert (_mainDataDictionary != null);
        UIElement elementDescription = null;
        if (_mainDataDictionary != null) {
            try {
                JSONArray tabs = _mainDataDictionary.getJSONArray(KUIDescViewTabs);
                elementDescription = new UIElement(tabs.getJSONObject(iTab));

            } catch (JSONException ex) {
                if (DLog.isErrorLoggingEnabled())
                    DLog.error("Crystal", "UIDescription - error getting element for tab", ex);
            }

        }
        return elementDescription;
    }

    /**
     * Callers must pass indexes that exist: when elementForItemInGroup yields null, the type()
     * call throws NullPointerException.
     */
    public String elementTypeForItemInGroup(int groupIndex, int itemIndex) {
        return elementForItemInGroup(groupIndex, itemIndex).type();
    }

    /**
     * Returns the raw "uidata" object, not wrapped. It is the same object stored in the
     * dictionary, so changing it changes this description. On a missing key it logs the whole
     * dictionary and returns null. The dictionary must already be set, since only an assert guards
     * it.
     */
    public JSONObject flatUIElement() {
        assert (_mainDataDictionary != null);

        JSONObject uiDictionary = null;

        try {
            uiDictionary = _mainDataDictionary.getJSONObject(KUIDescViewGlobalNavUi);
        } catch (JSONException e) {
            if (DLog.isErrorLoggingEnabled())
                DLog.error(TAG, "flatUIElement - " + _mainDataDictionary.toString(), e);
        }


        return uiDictionary;
    }

    /**
     * @return UIDescription has back bar
     */
    public boolean hasBackBar() {
        boolean hasBackBar = false;
        if (_mainDataDictionary != null) {
            try {
                JSONArray items = _mainDataDictionary.getJSONArray(KUIDescViewGroups)
                        .getJSONObject(0)
                        .getJSONArray(KUIDescGroupItems);

                // Only item 0 of group 0 is checked, which is where addBackbar puts the bar. Any
                // JSONException on the way, such as no groups or an empty items array, means
                // false.
                JSONObject backbarDictionary = items.getJSONObject(0);

                if (backbarDictionary.has(UI_DESCRIPTION_KEY_TYPE)) {
                    if (backbarDictionary.getString(UI_DESCRIPTION_KEY_TYPE).compareTo("back_bar") == 0) {
                        hasBackBar = true;
                    }
                }

            } catch (JSONException ex) {
                return false;
            }
        }
        return hasBackBar;

    }

    /**
     * Inserts before the item currently at indexToInsert. With items [a, b], index 1 gives [a, e,
     * b] and index 2 appends, giving [a, b, e]. Index 3 or more adds nothing.
     */
    public void insertElementInGroup(UIElement element, int groupIndex, int indexToInsert) {
        assert (_mainDataDictionary != null);
        boolean inserted = false;

        try {
            JSONArray items = getItemsInGroup(groupIndex);

            // The new array replaces the old one through setItemsInGroup, so anyone still holding
            // the array returned earlier by getItemsInGroup sees the old contents.
            JSONArray tempItems = new JSONArray();

            for (int index = 0; index < items.length(); ++index) {
                // With an empty group and index 0 the loop does not run, and the check after it
                // appends, giving a one-item group; a negative index matches neither test and
                // nothing is added.
                if ((index == indexToInsert) && !inserted) {
                    tempItems.put(element.toJson());
                    inserted = true;
                }
                tempItems.put(items.get(index));
            }
            if (indexToInsert == items.length()) {
                tempItems.put(element.toJson());
            }

            // The group is rewritten even when nothing was inserted, which leaves its contents
            // unchanged.
            setItemsInGroup(groupIndex, tempItems);

        } catch (JSONException e) {
            if (DLog.isErrorLoggingEnabled())
                DLog.error("Crystal", "Error adding element to group", e);
        }
    }

    /**
     * True when the "cache" string contains "basedata" anywhere. A missing "cache" key prints a
     * stack trace and gives false, as in the sibling methods below.
     */
    public boolean isCacheControlInitial() {
        boolean cacheControl = false;
        if (_mainDataDictionary != null) {

            String cache;
            try {
                cache = _mainDataDictionary.getString(KUIDescCacheControl);
            } catch (JSONException e) {
                e.printStackTrace();
                return cacheControl;
            }

            if (cache != null) {
                int index = cache.indexOf(KUIDescCacheControlInitial);
                if (index >= 0) {
                    cacheControl = true;
                }
            }
        }
        return cacheControl;
    }

    /**
     * True for a cache string containing "mutable", and otherwise whatever isCacheControlNoCache
     * returns, so "no_cache" alone also reads as mutable. A missing key gives false without
     * reaching the second check.
     */
    public boolean isCacheControlMutable() {
        boolean cacheControl = false;
        if (_mainDataDictionary != null) {

            String cache;
            try {
                cache = _mainDataDictionary.getString(KUIDescCacheControl);
                if (cache == null) {
                    return cacheControl;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return cacheControl;
            }

            int index = cache.indexOf(KUIDescCacheControlMutable);
            if (index >= 0) {
                cacheControl = true;
            } else {
                // also check for no_cache
                cacheControl = isCacheControlNoCache();
            }
        }
        return cacheControl;
    }

    /**
     * Substring test for "no_cache"; isCacheControlMutable also relies on it.
     */
    public boolean isCacheControlNoCache() {
        boolean cacheControl = false;
        if (_mainDataDictionary != null) {

            String cache;
            try {
                cache = _mainDataDictionary.getString(KUIDescCacheControl);
            } catch (JSONException e) {
                e.printStackTrace();
                return cacheControl;
            }

            if (cache != null) {
                int index = cache.indexOf(KUIDescCacheControlNoCache);
                if (index >= 0) {
                    cacheControl = true;
                }
            }
        }
        return cacheControl;
    }

    /**
     * Substring test for "switched_user" in the cache string; false when the dictionary or the key
     * is missing.
     */
    public boolean isCacheControlSwitchedUser() {
        boolean cacheControl = false;
        if (_mainDataDictionary != null) {

            String cache;
            try {
                cache = _mainDataDictionary.getString(KUIDescCacheControl);
            } catch (JSONException e) {
                e.printStackTrace();
                return cacheControl;
            }

            if (cache != null) {
                int index = cache.indexOf(KUIDescCacheControlSwitchedUser);
                if (index >= 0) {
                    cacheControl = true;
                }
            }
        }
        return cacheControl;
    }

    /**
     * Substring test for "update_global_nav", with the same missing-key handling as the others.
     */
    public boolean isCacheControlUpdateGlobalNav() {
        boolean cacheControl = false;
        if (_mainDataDictionary != null) {

            String cache;
            try {
                cache = _mainDataDictionary.getString(KUIDescCacheControl);
            } catch (JSONException e) {
                e.printStackTrace();
                return cacheControl;
            }

            if (cache != null) {
                int index = cache.indexOf(KUIDescCacheControlUpdateGlobalNav);
                if (index >= 0) {
                    cacheControl = true;
                }
            }
        }
        return cacheControl;
    }

    /**
     * Substring test for "update_user_data", with the same missing-key handling as the others.
     */
    public boolean isCacheControlUpdatePlayerData() {
        boolean cacheControl = false;
        if (_mainDataDictionary != null) {

            String cache;
            try {
                cache = _mainDataDictionary.getString(KUIDescCacheControl);
            } catch (JSONException e) {
                e.printStackTrace();
                return cacheControl;
            }

            if (cache != null) {
                int index = cache.indexOf(KUIDescCacheControlUpdatePlayerData);
                if (index >= 0) {
                    cacheControl = true;
                }
            }
        }
        return cacheControl;
    }

    /**
     * Same substring style for "stack_use_redirect", but a missing "cache" key is only logged at
     * debug level instead of printing a stack trace.
     */
    public boolean isCacheControlViewStackUseRedirect() {
        boolean useRedirect = false;

        if (_mainDataDictionary != null) {
            try {
                String cache = _mainDataDictionary.getString(KUIDescCacheControl);
                if (cache != null) {
                    useRedirect = cache.contains("stack_use_redirect");
                }

            } catch (JSONException e) {
                if (DLog.isDebugLoggingEnabled())
                    DLog.debug("UIDescription", "No stack use redirect flag, ah well these things happen", e);
            }
        }
        return useRedirect;
    }

    /**
     * @param groupIndex index of group
     * @return number of items in the group
     */
    public int itemsInGroup(int groupIndex) {
        // Zero covers both an empty group and a missing dictionary, groups array, group or items
        // array, so callers cannot use it to tell whether the group exists.
        int items = 0;
        if (_mainDataDictionary != null) {
            try {
                JSONArray groupItems = getItemsInGroup(groupIndex);
                items = groupItems.length();

            } catch (JSONException ex) {
                if (DLog.isErrorLoggingEnabled())
                    DLog.error("Crystal", "UIDescription - error getting number of items in group", ex);
            }

        }
        return items;
    }

    /**
     * @return number of groups in description
     */
    public int numberOfGroups() {
        int groups = 0;
        if (_mainDataDictionary != null) {
            try {
                // Counts every entry of "groups", including entries that are not objects;
                // per-group calls such as itemsInGroup then treat those as missing.
                JSONArray groupsArray = _mainDataDictionary.getJSONArray(KUIDescViewGroups);
                groups = groupsArray.length();
            } catch (JSONException e) {
                if (DLog.isErrorLoggingEnabled())
                    DLog.error("Crystal", "UIDescription - error reading number of groups", e);
            }
        }
        return groups;
    }

    /**
     * Length of the top-level "tabs" array, or 0 if it is absent; valid iTab values for
     * elementForTab run from 0 to this count minus one.
     */
    public int numberOfTabs() {
        assert (_mainDataDictionary != null);
        int tabs = 0;
        if (_mainDataDictionary != null) {
            try {
                JSONArray tabsDescription = _mainDataDictionary.getJSONArray(KUIDescViewTabs);
                tabs = tabsDescription.length();
            } catch (JSONException e) {
                if (DLog.isErrorLoggingEnabled())
                    DLog.error("Crystal", "UIDescription - error getting number of tabs", e);
            }
        }
        return tabs;

    }

    /**
     * Queues an image for fetch unless the URL is the literal "blank" or the fetch interface
     * already holds a copy marked fresh this session. A known but stale entry is requeued as is,
     * and otherwise a new ImageData is created; both go in at FetchPriority.ImageData with the
     * given sub-priority. Returns true only when something was queued, which is what advances the
     * caller's sub-priority counter.
     */
    protected boolean prefetchImage(final String url, final int baseSubPriority, FetchInterface fetchInterface) {
        boolean added = false;
        if (url.compareTo("blank") != 0) {
            AbstractServerData data = fetchInterface.serverDataForUrl(url);
            if ((data == null) || !data._freshThisSession) {
                if (data != null) {
                    fetchInterface.queueServerData(data, FetchPriority.ImageData, baseSubPriority);
                } else {
                    fetchInterface.queueServerData(new ImageData(url), FetchPriority.ImageData, baseSubPriority);
                }
                added = true;
            } else {
                if (DLog.isInfoLoggingEnabled())
                    DLog.info("Crystal", "UIDescription - Found prefetch element: url " + url + " - got a fresh copy already");
            }
        }
        return added;
    }

    /**
     * Walks every group for items whose type is "banner" and prefetches the URL held under their
     * "image" key. Sub-priority restarts at 0 in each group and rises only when an image is
     * actually queued. For example, a group with banners A (already fresh), B and C queues B at 0
     * and C at 1, and the returned list holds B and C. Returns null if there is no dictionary or
     * no groups array, and otherwise a list that may be empty.
     */
    public ArrayList<String> queuePrefetchImageUrls(FetchInterface fetchInterface) {
        ArrayList<String> someAdditionalUrls = null;
        if (_mainDataDictionary != null) {
            JSONArray groups = _mainDataDictionary.optJSONArray(KUIDescViewGroups);
            if (groups != null) {
                someAdditionalUrls = new ArrayList<String>();
                for (int group = 0; group < groups.length(); group++) {
                    JSONObject groupInfo = groups.optJSONObject(group);
                    if (groupInfo != null) {
                        JSONArray items = groupInfo.optJSONArray(KUIDescGroupItems);
                        if (items != null) {
                            int subPriority = 0;
                            for (int item = 0; item < items.length(); item++) {
                                JSONObject itemData = items.optJSONObject(item);
                                if (itemData != null) {

                                    String type = itemData.optString(KUIDescElementType);
                                    if (type != null) {
                                        if (type.compareTo("banner") == 0) {
                                            // The key is the "image" string, reused from the
                                            // element-type constant of the same value.
                                            String imageUrl = itemData.optString(UI_DESCRIPTION_ELEMENT_TYPE_IMAGE);
                                            if (imageUrl != null) {
                                                if (prefetchImage(imageUrl, subPriority, fetchInterface)) {
                                                    someAdditionalUrls.add(imageUrl);
                                                    ++subPriority;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return someAdditionalUrls;
    }

    /**
     * Queues each item, across all groups, whose "prefetch" value is zero or more, using that
     * value directly as the sub-priority under the given base priority. Items whose href already
     * maps to data fresh this session are skipped with an info log, known stale data is requeued,
     * and unknown URLs get a new UIDescription. Sub-priorities are not renumbered, so two items
     * with prefetch 1 both queue at 1.
     */
    public void queuePrefetchItemsWithBasePriority(FetchPriority priority, FetchInterface fetchInterface) {
        if (_mainDataDictionary != null) {
            JSONArray groups = _mainDataDictionary.optJSONArray(KUIDescViewGroups);
            if (groups != null) {
                for (int iGroup = 0; iGroup < groups.length(); iGroup++) {
                    JSONObject group = groups.optJSONObject(iGroup);
                    if (group != null) {
                        JSONArray items = group.optJSONArray(KUIDescGroupItems);
                        if (items != null) {
                            for (int iItem = 0; iItem < items.length(); iItem++) {
                                JSONObject item = items.optJSONObject(iItem);
                                if (item != null) {
                                    int subPriority = item.optInt(KUIDescElementPrefetch, -1);
                                    String url = item.optString(KUIDescElementHref);
                                    if ((subPriority >= 0) && (url != null)) {
                                        AbstractServerData data = fetchInterface.serverDataForUrl(url);
                                        if ((data == null) || !data._freshThisSession) {
                                            // queue it
                                            if (data != null) {
                                                fetchInterface.queueServerData(data, priority, subPriority);
                                            } else {
                                                fetchInterface.queueServerData(new UIDescription(url, priority, subPriority), priority, subPriority);
                                            }
                                        } else {
                                            if (DLog.isInfoLoggingEnabled())
                                                DLog.info("Crystal", "UIDescription - Found prefetch element: url " + url + " - got a fresh copy already");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * hasBackBar confirms that item 0 of group 0 is a back_bar, so removing that index cannot drop
     * some other element; without a bar nothing changes.
     */
    public void removeBackbar() {
        // only remove backbar if it is present
        if (hasBackBar()) {
            removeElementForItemInGroup(0, 0);
        }
    }

    /**
     * @param groupIndex index of group to remove from
     * @param itemIndex  index of item in group to remove
     */
    public void removeElementForItemInGroup(int groupIndex, int itemIndex) {
        if (_mainDataDictionary != null) {
            try {
                JSONArray items = getItemsInGroup(groupIndex);
                // Copies every item except itemIndex into a new array and stores it back, so an
                // out-of-range or negative itemIndex copies all items and leaves the group
                // unchanged. Any exception, including a missing group, is logged and the group
                // stays as it was.
                JSONArray tempMainArray = new JSONArray();

                for (int index = 0; index < items.length(); ++index) {
                    if (index != itemIndex)
                    {
                        tempMainArray.put(items.get(index));
                    }
                }

                setItemsInGroup(groupIndex, tempMainArray);

            } catch (Exception ex) {
                if (DLog.isErrorLoggingEnabled())
                    DLog.error("Crystal", "UIDescription - error removing item from group", ex);
            }
        }
    }

    /**
     * Removes every item in the group whose element type equals type, not just the first, by
     * rebuilding the items array. If type is null, or an item's type comes back null, compareTo
     * throws NullPointerException. That exception is logged, and the group stays unchanged because
     * setItemsInGroup is not reached.
     */
    public void removeElementOfType(String type, int groupIndex) {
        assert (_mainDataDictionary != null);
        try {

            JSONArray items = getItemsInGroup(groupIndex);
            JSONArray tempMainArray = new JSONArray();
            for (int index = 0; index < items.length(); ++index) {
                JSONObject currentObject = items.optJSONObject(index);
                String itemType = new UIElement(currentObject).type();
                // check item type
                if ((type.compareTo(itemType) != 0)) {
                    tempMainArray.put(currentObject);
                }
            }

            setItemsInGroup(groupIndex, tempMainArray);

        } catch (JSONException e) {
            if (DLog.isErrorLoggingEnabled())
                DLog.error("Crystal", "Error removing element to group", e);
        } catch (NullPointerException e) {
            if (DLog.isErrorLoggingEnabled())
                DLog.error("Crystal", "Error removing element " + type + " to group " + groupIndex, e);
        }

    }

    /**
     * Searches group 0 only and removes the first item whose "formid" string equals formId; other
     * groups are never looked at.
     */
    public void removeItemWithFormId(String formId) {
        try {
            JSONArray items = getItemsInGroup(0);
            for (int index = 0; index < items.length(); ++index) {
                // A non-object item makes getJSONObject throw, which ends the whole search with a
                // printed stack trace.
                JSONObject currentObject = items.getJSONObject(index);
                // check form id
                if (!currentObject.has("formid")
                        || (currentObject.getString("formid").compareTo(formId) != 0)) {
                    continue;
                }
                removeElementForItemInGroup(0, index);
                // The break is needed because removeElementForItemInGroup has stored a new,
                // shorter array while items still points at the old one. Continuing would use
                // indexes that no longer line up and could remove the wrong item.
                break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {

        }
    }

    /**
     * Wraps the "uidata" object in a UIElement; flatUIElement returns the same object raw. Returns
     * null after a printed stack trace if the key is missing. The dictionary must be set before
     * calling.
     */
    public UIElement singleElement() {
        // used for globalnav ui
        UIElement returnObject;


        try {
            JSONObject uiDescription = _mainDataDictionary.getJSONObject(UIDescription.KUIDescViewGlobalNavUi);
            returnObject = new UIElement(uiDescription);

        } catch (JSONException e) {
            e.printStackTrace();
            returnObject = null;
        }

        return returnObject;
    }

    /**
     * Reads "title" from the group object at groupIndex; a missing group or title is logged and
     * gives null.
     */
    public String titleForGroup(int groupIndex) {
        String title = null;
        if (_mainDataDictionary != null) {
            try {
                String temp = _mainDataDictionary.getJSONArray(KUIDescViewGroups)
                        .getJSONObject(groupIndex)
                        .getString(KUIDescGroupTitle);
                if (temp != null) {
                    title = temp;
                }
            } catch (JSONException e) {
                if (DLog.isErrorLoggingEnabled())
                    DLog.error("Crystal", "UIDescription - error getting title for group", e);
            }
        }
        return title;
    }

    /**
     * Debug text of type, URL and full JSON; a missing dictionary is shown as "null data
     * dictionary" instead of throwing.
     */
    @Override
    public String toString() {
        String dictString = null;
        if (_mainDataDictionary == null) {
            dictString = "null data dictionary";
        } else {
            dictString = _mainDataDictionary.toString();
        }

        return "Type = " + AbstractServerDataType.UIDescription + "\nurl = " + url() + "\n" + dictString;
    }

    /**
     * Scans groups in order, and items in order within each group, for the first item that has a
     * "redirect" key, and returns it wrapped in a UIElement. Returns null when there is no such
     * item, no dictionary or no groups. For groups [[a], [b(redirect), c(redirect)]] it returns b.
     */
    public UIElement uiElementForRedirect() {
        UIElement redirectElement = null;
        if (_mainDataDictionary == null) {
            return null;
        }

        JSONArray groups = _mainDataDictionary.optJSONArray(KUIDescViewGroups);
        if (groups == null) {
            return null;
        }

        boolean continueSearch = true;
        for (int iGroup = 0; iGroup < groups.length(); iGroup++) {
            JSONObject group = groups.optJSONObject(iGroup);
            if (group != null) {
                JSONArray items = group.optJSONArray(KUIDescGroupItems);
                if (items != null) {
                    for (int index = 0; (index < items.length()) && continueSearch; index++) {
                        JSONObject currentItem = items.optJSONObject(index);
                        if (currentItem != null) {
                            if (currentItem.has(KUIDescElementRedirect)) {
                                redirectElement = new UIElement(currentItem);
                                // Clearing the flag stops the inner loop and, through the check
                                // after it, the outer one, so later matches are ignored.
                                continueSearch = false;
                                break;
                            }
                        }
                    }
                }
            }
            // no point looking any further
            if (!continueSearch) {
                break;
            }
        }
        return redirectElement;
    }

    /**
     * A missing "uitype" is logged as an error and still yields Unknown.
     */
    public UIType uiType() {
        UIType uiType = UIType.Unknown;
        if (_mainDataDictionary == null) {
            return uiType;
        }
        try {
            String uiTypeString = _mainDataDictionary.getString(KUIDescViewUiType);
            if (uiTypeString.compareTo(KUIDescUITypeGrouped) == 0) {
                uiType = UIType.GroupedTable;
            } else if (uiTypeString.compareTo(KUIDescUITypePlain) == 0) {
                uiType = UIType.PlainTable;
            } else if (uiTypeString.compareTo(KUIDescUITypeTopLevel) == 0) {
                uiType = UIType.TopLevel;
            } else {
                uiType = UIType.Unknown;
            }
        } catch (JSONException ex) {
            if (DLog.isErrorLoggingEnabled())
                DLog.error("Crystal", "UIDescrption - error reading UIType", ex);
        }

        return uiType;
    }

    /**
     * @return view title
     */
    public String viewTitle() {
        // Top-level "title" string, or null when there is no dictionary or the key is missing.
        String viewTitle = null;
        if (_mainDataDictionary != null) {
            try {
                viewTitle = _mainDataDictionary.getString(KUIDescViewTitle);
            } catch (JSONException e) {
                if (DLog.isErrorLoggingEnabled())
                    DLog.error("Crystal", "UIDescription - error reading view title", e);
            }
        }

        return viewTitle;
    }


    /**
     * Chains three lookups and throws JSONException if "groups" is missing, if groupIndex is out
     * of range or not an object, or if that group lacks an "items" array. The dictionary must be
     * non-null, because this helper does not check it.
     */
    private JSONArray getItemsInGroup(int groupIndex) throws JSONException {
        return _mainDataDictionary.getJSONArray(KUIDescViewGroups).getJSONObject(groupIndex).getJSONArray(KUIDescGroupItems);
    }


    /**
     * Replaces the "items" value inside the group object held by _mainDataDictionary, so every
     * later reader sees the change at once. The insert and remove methods build a new array and
     * hand it here rather than changing the old array.
     */
    private void setItemsInGroup(int groupIndex, JSONArray array) throws JSONException {
        _mainDataDictionary.getJSONArray(KUIDescViewGroups).getJSONObject(groupIndex).put(KUIDescGroupItems, array);
    }
}
