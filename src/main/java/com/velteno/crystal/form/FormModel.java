/*
 * Holds a form's source URL plus a map of named values, and is Serializable so the whole form can
 * be written out, which works only if the stored values are serializable too. addData and
 * putDataForKey both put into the map, replacing any earlier value for the same key. dataForKey
 * reads through DictionaryUtils.safeGet, while data() and allKeys() hand out the live map and its
 * key view.
 */
package com.velteno.crystal.form;

import com.velteno.crystal.utils.DictionaryUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FormModel implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String FORM_KEYS_SOURCE_URL = "sourceurl";
    public static final String FORM_KEYS_IMAGE_SUBMIT_CAMERA = "imagesubmitcamera";
    public static final String FORM_KEYS_IMAGE_SUBMIT_LIBRARY = "imagesubmitlibrary";
    public static final String FORM_KEYS_NO_STACK_PUSH = "nostackpush";
    public static final String FORM_KEYS_DEFAULT_MODEL_DATA = "formdefault";
    public static final String FORM_KEYS_FORM_SUBMIT = "formsubmit";
    public static final String FORM_KEYS_FORM_SUBMIT_URL_ENCODED = "formsubmiturlencoded";

    /**
     * The two image-submit type tags share their text with the matching FORM_KEYS constants above.
     */
    public static final String FORM_ID_TYPE_IMAGE_SUBMIT_CAMERA = "imagesubmitcamera";
    public static final String FORM_ID_TYPE_IMAGE_SUBMIT_LIBRARY = "imagesubmitlibrary";
    public static final String FORM_ID_TYPE_SUBMIT = "submit";
    public static final String FORM_ID_TYPE_SUBMIT_URL_ENCODED = "submiturlencoded";
    public static final String FORM_ID_TYPE_SUBMIT_CONTACTS = "submitcontacts";
    public static final String FORM_ID_TYPE_SUBMIT_CONTACTS_EXTENDED_DETAILS = "submitcontactsext";
    public static final String FORM_ID_TYPE_SUBMIT_CONTACTS_EXTENDEDV2_DETAILS = "submitcontactsextv2";
    public static final String FORM_ID_TYPE_SUBMIT_CONTACTS_NUMBERS = "submitcontactsnumbers";

    /**
     * Null when built with the no-argument constructor; FormModelHeap uses this value as the
     * form's key.
     */
    private String _formUrl = null;
    private Map<String, Object> _data = new HashMap<String, Object>();

    public FormModel()
    {
    }

    public FormModel(String formUrl)
    {
        _formUrl = formUrl;
    }

    public void addData(String name, Object data)
    {
        _data.put(name, data);
    }

    public Set<String> allKeys()
    {
        return _data.keySet();
    }

    /**
     * Returns the backing map itself typed as Object, so changes made through it alter this form.
     */
    public Object data()
    {
        return _data;
    }

    public Object dataForKey(String name)
    {
        return DictionaryUtils.safeGet(_data, name);
    }

    public String formUrl()
    {
        return _formUrl;
    }

    public void putDataForKey(String key, Object value)
    {
        _data.put(key, value);
    }
}
