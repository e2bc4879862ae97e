/*
 * Holds one address-book contact: a name, an image string, and maps from a label to an email
 * address and to a phone number.
 */
package com.velteno.crystal.utils;

import java.util.HashMap;
import java.util.Map;

public class ContactDetails {

    private String _name = null;
    private Map<String, String> _emailAddresses = null;
    private String _image = null;
    private Map<String, String> _phoneNumbers = null;

    public ContactDetails() {

    }

    /**
     * Both maps are stored as the given references, so later changes made by the caller show
     * through this object.
     */
    public ContactDetails( String name, Map<String, String> emailAddresses,
            String image, Map<String, String> phoneNumbers ) {
        _name = name;
        _image = image;
        _emailAddresses = emailAddresses;
        _phoneNumbers = phoneNumbers;
    }

    /**
     * Creates an empty map on first use when none was set, so callers always get a non-null map;
     * entries put into it stay with this contact, as the contact loaders rely on.
     */
    public Map<String, String> emailAddresses() {
        if ( _emailAddresses == null ) {
            _emailAddresses = new HashMap<String, String>();
        }
        return _emailAddresses;
    }

    public String getImage() {
        return _image;
    }

    public String getName() {
        return _name;
    }

    public Map<String, String> phoneNumbers() {
        if ( _phoneNumbers == null ) {
            _phoneNumbers = new HashMap<String, String>();
        }
        return _phoneNumbers;
    }

    public void setImage( String image ) {
        this._image = image;
    }

    public void setName( String name ) {
        this._name = name;
    }
}
