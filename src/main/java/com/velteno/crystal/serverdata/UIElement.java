/*
 * Wraps a JSON description of one UI element and reads its fields through typed accessors keyed by
 * the constants below. It is built either from a string map converted by JSONUtils or directly
 * from a JSONObject. The second constructor keeps the caller's object itself, so remove() and
 * edits made through toJson() change that same object.
 */
package com.velteno.crystal.serverdata;

import com.velteno.crystal.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UIElement {
	private static final String KUIDescElementType = "type";
	public static final String UI_ELEMENT_KEY_TYPE = "type";
	public static final String UI_ELEMENT_KEY_USAGE = "usage";
	public static final String UI_ELEMENT_KEY_FLAGS = "flags";
	public static final String UI_ELEMENT_KEY_HREF = "href";
	public static final String UI_ELEMENT_KEY_FORM_ID = "formid";
	public static final String UI_ELEMENT_KEY_YES_NO_CONFIRMATION = "yesnoconfirm";
	public static final String UI_ELEMENT_KEY_DEPRESSED_BUTTON = "depressedbutton";
	
	public static final String UI_ELEMENT_KEY_ITEM_REPLACEMENT = "replace";
	/**
	 * UI Element type for Password Input field
	 */
	public static final String UI_ELEMENT_VALUE_PASSWORD_INPUT = "form_passwordinput";
	/**
	 * UI Element type for Text Input field
	 */
	public static final String UI_ELEMENT_VALUE_TEXT_INPUT = "form_textinput";
	/**
	 * UI Element type for Switch field
	 */
	public static final String UI_ELEMENT_VALUE_SWITCH = "form_switch";
	
	public static final String UI_ELEMENT_VALUE_SWITCH_WITH_IMAGE = "form_switchwithimage";
	
	public static final String UI_ELEMENT_VALUE_SWITCH_PICTURE_TWO_LINE = "form_switchpicturetwoline";
	
	/**
	 * UI Element type for two-line Switch field with picture and disclosure
	 */
	public static final String UI_ELEMENT_VALUE_SWITCH_PICTURE_TWO_LINE_DISC = "form_switchpicturetwoline_disc";
	
	JSONObject _data;
	
	public UIElement(Map<String, String> dataDictionary) throws JSONException {
		this(JSONUtils.getJSON(dataDictionary));
	}
	
	public UIElement(JSONObject jsonDictionary) {
		_data = jsonDictionary;
	}
	
	/**
	 * optBoolean returns false when the field is missing or not a boolean.
	 */
	public boolean boolForField(String field) {
		return _data.optBoolean(field);
	}
	
	/**
	 * Null when the key is absent, unlike flags() or href(), which return "".
	 */
	public String depressedButton() {
		String result = null;
		if (hasField(UI_ELEMENT_KEY_DEPRESSED_BUTTON)) {
			result = _data.optString(UI_ELEMENT_KEY_DEPRESSED_BUTTON); 
		}
		return result;
	}
	
	public String flags() {
		return _data.optString(UI_ELEMENT_KEY_FLAGS);
	}
	
	public String formId() {
		return _data.optString(UI_ELEMENT_KEY_FORM_ID);
	}
	
	/**
	 * Returns false when no data object is wrapped.
	 */
	public boolean hasField(String field) {
		boolean result = false;
		if (_data != null) {
			result = _data.has(field);
		}
		return result;
	}
	
	public boolean hasValueForField(String keyName) {
		return _data.has(keyName);
	}
	
	public String href() {
		return _data.optString(UI_ELEMENT_KEY_HREF);
	}
	
	/**
	 * 0 when the field is missing or not numeric.
	 */
	public int intForField(String field) {
		return _data.optInt(field);
	}
	
	public Object objectForField(String field) {
		return _data.opt(field);
	}
	
	public void remove (String key) {
		_data.remove(key);
	}
	
	public String stringForField(String field) {
        return _data.optString(field);
	}
	
	/**
	 * Returns the held object, not a copy, so changes to it affect this element.
	 */
	public JSONObject toJson() {
		return _data;
	}

	@Override
	public String toString() {
		return _data.toString();
	}

	public String type() {
		return _data.optString(UI_ELEMENT_KEY_TYPE);
	}
	
	/**
	 * Copies the usage array into a list element by element. It returns null when the key is
	 * absent and an empty list for an empty array.
	 */
	public List<Object> usage() {
		List<Object> result = null;
		if (hasField(UI_ELEMENT_KEY_USAGE)) {
			JSONArray usage = _data.optJSONArray(UI_ELEMENT_KEY_USAGE);
			result = new ArrayList<Object>();
			for (int i = 0; i < usage.length(); ++i) {
				result.add(usage.opt(i));
			}
		}
		return result;
	}
	
	/**
	 * Null when absent, otherwise the field's string form, the same pattern as depressedButton.
	 */
	public String yesNoConfirmation() {
		String result = null;
		if (hasField(UI_ELEMENT_KEY_YES_NO_CONFIRMATION)) {
			result = stringForField(UI_ELEMENT_KEY_YES_NO_CONFIRMATION);
		}
		return result;
	}
}
