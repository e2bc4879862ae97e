/*
 * Reads the device address book into ContactDetails lists and reshapes them into maps. When the
 * class loads, it looks up the newer contacts classes by reflection and caches their URIs and
 * column names. If every lookup succeeds, the newer queries are used; otherwise it falls back to
 * the older android.provider.Contacts tables. Each public method picks a loader by that flag and
 * then keeps only emails, or names with emails, or names with phone numbers. Both loaders run one
 * query over all contacts, then two more queries per contact for its emails and phone numbers,
 * closing each cursor after reading it.
 */
package com.velteno.crystal.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ContactUtils {

    /**
     * Selection for the older contact methods table; its two placeholders are filled from
     * queryParams as person id, then kind.
     */
    private static String CONTACT_METHODS_QUERY_STRING;
    /**
     * True only when all four reflection steps in the static block finish without an exception; it
     * decides which loader every public method uses.
     */
    private static boolean mSupportsApi5;
    private static Class
            ContactsContractApi5,
            ContactsApi5,
            EmailApi5,
            PhoneApi5;
    /**
     * Filled by reflection from the newer contacts classes; each stays null when the step that
     * sets it is never reached.
     */
    private static Uri CONTACTS_CONTENT_URI;
    private static String
            _ID,
            CONTACTS_DISPLAY_NAME;
    private static Uri EMAIL_CONTENT_URI;
    private static String
            EMAIL_CONTACT_ID,
            EMAIL_DATA,
            EMAIL_DISPLAY_NAME;
    private static Uri PHONE_CONTENT_URI;
    private static String
            PHONE_CONTACT_ID,
            PHONE_NUMBER,
            PHONE_TYPE_NAME;

    static {
        // Defaults are assigned first so every field holds a known value however far the try block
        // gets.
        mSupportsApi5 = false;

        ContactsContractApi5 = null;
        ContactsApi5 = null;
        EmailApi5 = null;
        PhoneApi5 = null;

        CONTACT_METHODS_QUERY_STRING = "person=? and kind=?";
        CONTACTS_CONTENT_URI = null;
        _ID = null;
        CONTACTS_DISPLAY_NAME = null;
        EMAIL_CONTENT_URI = null;
        EMAIL_CONTACT_ID = null;
        EMAIL_DATA = null;
        EMAIL_DISPLAY_NAME = null;
        PHONE_CONTENT_URI = null;
        PHONE_CONTACT_ID = null;
        PHONE_NUMBER = null;
        PHONE_TYPE_NAME = null;

        // The steps run in this order and stop at the first exception; fields set by earlier steps
        // keep their values, but the flag stays false, so only the older loader is used.
        try {

            constructContactsContract();

            constructContacts();

            constructEmail();

            constructPhoneNumbers();

            mSupportsApi5 = true;

        } catch( ClassNotFoundException cnfe ) {
            mSupportsApi5 = false;
        } catch( Exception ex ) {
            mSupportsApi5 = false;
        }
    }

    public static List<ContactDetails> addressBookContactsApiLevel1(
            Context context ) {
        List<ContactDetails> results = new ArrayList<ContactDetails>();

        ContentResolver cr = context.getContentResolver();
        Cursor people = cr.query(android.provider.Contacts.People.CONTENT_URI,
                null, null, null, null);

        String[] queryParams = new String[2];
        // queryParams is reused: index 0 holds the current person id, index 1 the email kind.
        if ( people.getCount() > 0 ) {
            while ( people.moveToNext() ) {

                ContactDetails contactDetails = new ContactDetails();
                contactDetails.setName(people.getString(people
                        .getColumnIndex(android.provider.Contacts.People.DISPLAY_NAME)));
                // Images are not read; both loaders give every contact an empty image string.
                contactDetails.setImage("");

                // query for other contact details - email address
                queryParams[0] = people.getString(people
                        .getColumnIndex(android.provider.Contacts.People._ID));
                queryParams[1] = Integer
                        .toString(android.provider.Contacts.KIND_EMAIL);

                // Email rows are keyed by their label, so two addresses sharing a label leave only
                // the last one read.
                Cursor contactMethodCursor = cr.query(android.provider.Contacts.ContactMethods.CONTENT_URI,
                        null, CONTACT_METHODS_QUERY_STRING, queryParams, null);

                while ( contactMethodCursor.moveToNext() ) {
                    String emailAddress = contactMethodCursor
                            .getString(contactMethodCursor
                                    .getColumnIndex(android.provider.Contacts.ContactMethods.DATA));
                    String emailAddressLabel = contactMethodCursor
                            .getString(contactMethodCursor
                                    .getColumnIndex(android.provider.Contacts.ContactMethods.LABEL));
                    contactDetails.emailAddresses().put(emailAddressLabel,
                            emailAddress);
                }
                contactMethodCursor.close();

                // query for other contact details - phone number, kept in the phones table
                contactMethodCursor = cr.query(android.provider.Contacts.Phones.CONTENT_URI,
                        null, android.provider.Contacts.Phones.PERSON_ID + "=?", new String[] { queryParams[0] }, null);

                // Phone rows are matched by person id and keyed by label, so a repeated label
                // likewise keeps only the last number.
                while ( contactMethodCursor.moveToNext() ) {
                    String phoneNumber = contactMethodCursor
                            .getString(contactMethodCursor
                                    .getColumnIndex(android.provider.Contacts.Phones.NUMBER));
                    String phoneNumberLabel = contactMethodCursor
                            .getString(contactMethodCursor
                                    .getColumnIndex(android.provider.Contacts.Phones.LABEL));
                    contactDetails.phoneNumbers().put(phoneNumberLabel,
                            phoneNumber);
                }
                contactMethodCursor.close();

                results.add(contactDetails);
            }
        }
        people.close();

        return results;
    }

    public static List<ContactDetails> addressBookContactsApiLevel5(
            Context context ) {
        List<ContactDetails> results = new ArrayList<ContactDetails>();
        ContentResolver cr = context.getContentResolver();

        // Uses the URI cached by constructContacts; it is reached only through the public methods
        // when mSupportsApi5 is true, which guarantees the cached URIs and column names are set.
        Cursor users = cr.query(CONTACTS_CONTENT_URI, null, null, null, null);

        if ( users.getCount() > 0 ) {

            while ( users.moveToNext() ) {

                ContactDetails contactDetails = new ContactDetails();
                // The display name column is given as a literal string rather than through a
                // cached constant.
                contactDetails.setName(users.getString(users
                        .getColumnIndex("display_name")));
                contactDetails.setImage("");

                // get the user's email address
                String queryParam = users.getString(users
                        .getColumnIndex(_ID));
                Cursor emails = cr.query(EMAIL_CONTENT_URI, null, EMAIL_CONTACT_ID
                        + "=?", new String[] { queryParam }, null);
                // Because keys come from cursor positions, one contact's addresses never overwrite
                // each other here, unlike the label keys of the older loader.
                while ( emails.moveToNext() ) {
                    String emailAddress = emails.getString(emails.getColumnIndex(EMAIL_DATA));

                    // label each email with its cursor position, starting at 0
                    contactDetails.emailAddresses().put("email"
                            + emails.getPosition(), emailAddress);
                }
                emails.close();

                // get the user's phone number
                Cursor numbers = cr.query(PHONE_CONTENT_URI, null, PHONE_CONTACT_ID
                        + "=?", new String[] { queryParam }, null);
                // Numbers are keyed "phone0", "phone1" and so on in cursor order, so a contact's
                // numbers likewise never collide.
                while ( numbers.moveToNext() ) {
                    String number = numbers.getString(numbers
                            .getColumnIndex(PHONE_NUMBER));
                    contactDetails.phoneNumbers().put("phone"
                            + numbers.getPosition(), number);
                }
                numbers.close();

                results.add(contactDetails);
            }
        }
        users.close();
        return results;
    }

    /**
     * Returns one email map per contact in loader order, including empty maps for contacts without
     * addresses; the maps are the contacts' own.
     */
    public static List<Object> arrayOfUserContactEmails( Context context ) {
        List<Object> results = new ArrayList<Object>();

        List<ContactDetails> contacts = mSupportsApi5 ? addressBookContactsApiLevel5(context)
                : addressBookContactsApiLevel1(context);

        for ( ContactDetails contact : contacts ) {
            results.add(contact.emailAddresses());
        }

        return results;
    }

    /**
     * get(null) works because the fields read are static; a missing field throws
     * NoSuchFieldException, which the static block treats like a missing class.
     */
    private static void constructContacts()
            throws ClassNotFoundException, NoSuchFieldException,
            IllegalAccessException {

        ContactsApi5 = Class.forName("android.provider.ContactsContract$Contacts");

        CONTACTS_CONTENT_URI = (Uri) ContactsApi5.getField("CONTENT_URI").get(null);
        _ID = (String) ContactsApi5.getField("_ID").get(null);
    }

    /**
     * Only checks that the class exists; if it does not, the ClassNotFoundException stops every
     * later step.
     */
    private static void constructContactsContract() throws ClassNotFoundException {
        ContactsContractApi5 = Class.forName("android.provider.ContactsContract");
    }

    private static void constructEmail() throws ClassNotFoundException,
            NoSuchFieldException, IllegalAccessException {

        EmailApi5 = Class.forName("android.provider.ContactsContract$CommonDataKinds$Email");

        EMAIL_CONTENT_URI = (Uri) EmailApi5.getField("CONTENT_URI").get(null);
        EMAIL_CONTACT_ID = (String) EmailApi5.getField("CONTACT_ID").get(null);
        EMAIL_DATA = (String) EmailApi5.getField("DATA").get(null);
        EMAIL_DISPLAY_NAME = (String) EmailApi5.getField("DISPLAY_NAME").get(null);

    }

    private static void constructPhoneNumbers() throws ClassNotFoundException,
            NoSuchFieldException, IllegalAccessException {

        PhoneApi5 = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");

        PHONE_CONTENT_URI = (Uri) PhoneApi5.getField("CONTENT_URI").get(null);
        PHONE_CONTACT_ID = (String) PhoneApi5.getField("CONTACT_ID").get(null);
        PHONE_NUMBER = (String) PhoneApi5.getField("NUMBER").get(null);
        PHONE_TYPE_NAME = (String) PhoneApi5.getField("TYPE").get(null);

    }

    /**
     * Keys are "contact0", "contact1" and so on in loader order, so two contacts give contact0 and
     * contact1; each value is a map with name, image and emaildict.
     */
    public static Map<String, Object> dictionaryOfContactNamesAndEmails( Context context ) {
        Map<String, Object> results = new HashMap<String, Object>();
        List<ContactDetails> contacts = mSupportsApi5 ? addressBookContactsApiLevel5(context)
                : addressBookContactsApiLevel1(context);
        int cCount = 0;
        for ( ContactDetails contact : contacts ) {
            Map<String, Object> contactMap = new HashMap<String, Object>();
            contactMap.put("name", contact.getName());
            contactMap.put("image", contact.getImage());
            contactMap.put("emaildict", contact.emailAddresses());

            results.put("contact" + cCount, contactMap);
            cCount++;
        }
        return results;
    }

    /**
     * Built the same way as the email dictionary, with phonedict holding each contact's
     * label-to-number map.
     */
    public static Map<String, Object> dictionaryOfContactNamesAndNumbers( Context context ) {
        Map<String, Object> results = new HashMap<String, Object>();
        List<ContactDetails> contacts = mSupportsApi5 ? addressBookContactsApiLevel5(context)
                : addressBookContactsApiLevel1(context);
        int cCount = 0;
        for ( ContactDetails contact : contacts ) {
            Map<String, Object> contactMap = new HashMap<String, Object>();
            contactMap.put("name", contact.getName());
            contactMap.put("image", contact.getImage());
            contactMap.put("phonedict", contact.phoneNumbers());

            results.put("contact" + cCount, contactMap);
            cCount++;
        }
        return results;
    }
}
