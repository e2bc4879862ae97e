package com.velteno.crystal.utils;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The helpers that the SDK's forms and files rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /** A phone's contacts provider with one contact; it keeps the cursors it hands out. */
    public static class Contacts extends ContentProvider {
        /**
         * Static and never cleared, so the count below holds only if this test is the first to
         * query the provider.
         */
        static final List<Cursor> given = new ArrayList<Cursor>();

        public boolean onCreate() { return true; }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor;
            // The contacts list has one row (id 1, "Ann"). Any other URI gives one data1 row: the
            // email for the email URI, the phone number otherwise.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                cursor = new MatrixCursor(new String[] { "_id", "display_name" });
                cursor.addRow(new Object[] { 1, "Ann" });
            } else {
                cursor = new MatrixCursor(new String[] { "data1" });
                cursor.addRow(new Object[] { uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) ? "ann@example.org" : "555 0100" });
            }
            given.add(cursor);
            return cursor;
        }

        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactsAreReadAndEachCursorIsClosed() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Map<String, Object> numbers = ContactUtils.dictionaryOfContactNamesAndNumbers(RuntimeEnvironment.getApplication());
        // Only phone numbers land in phonedict, keyed from phone0.
        assertEquals("{phone0=555 0100}", ((Map<?, ?>) ((Map<?, ?>) numbers.get("contact0")).get("phonedict")).toString());
        // Three queries: the contacts list and two more for the one contact.
        assertEquals(3, Contacts.given.size());
        for (Cursor cursor : Contacts.given) assertTrue(cursor.isClosed());
    }

    @Test
    public void bytesMapsAndFilesKeepTheirValues() throws Exception {
        // A lone 0xE9 is not valid UTF-8, so this expects one char per byte.
        assertEquals("\u00e9", StringUtils.byteArrayToString(new byte[] { (byte) 0xE9 }));
        Map<Object, Object> numbered = new LinkedHashMap<Object, Object>();
        numbered.put(7, "seven");
        // Keys need not be strings; each entry is "key : value" followed by the platform line
        // separator.
        assertEquals("7 : seven" + System.getProperty("line.separator"), DictionaryUtils.toString(numbered));
        Map<String, Object> form = new LinkedHashMap<String, Object>();
        form.put("id", 12L);
        form.put("remember", true);
        // Entries keep insertion order, and numbers and booleans are written with their toString.
        assertEquals("id=12&remember=true", DictionaryUtils.urlEncodeDictionary(form));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "short");
        // Overwrites any earlier content, so a re-run still reads exactly "abc".
        FileUtils.overWriteFile(file.getPath(), "abc");
        assertEquals("abc", FileUtils.readFromFile(file.getPath()));
    }
}
