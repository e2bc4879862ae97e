/*
 * Keeps an Apache HttpClient cookie list in memory as one process-wide store, and writes its
 * persistent cookies to a private app file so they survive restarts. initialise must run first: it
 * stores the Context in a static weak reference and, on its first call, reads the file through
 * load. Until then instance() returns null. addCookie, clearExpired and the list from getCookies
 * change cookies in memory, and those changes reach disk only when save is called. clear empties
 * memory and deletes the file at once. save and load share one record layout that must stay in
 * step.
 */
package com.velteno.crystal;

import android.content.Context;

import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.StreamUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieIdentityComparator;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * PersistableCookieStore persists cookies to a storage medium so that 
 * authentication can persist across sessions.
 *
 */
public class PersistableCookieStore implements CookieStore {
    /**
     * Opened through Context file methods, so it lives in the app's private files directory; save
     * overwrites it with MODE_PRIVATE and clear deletes it.
     */
    private static final String FILENAME            = "cookie_store.ccs";

    /**
     * Live cookie list, kept in insertion order, with replaced cookies moving to the end. The
     * constructor makes it non-null, and load may swap in the list read from disk.
     */
    private List<Cookie> _cookies                   = null;    
    
    /**
     * Held weakly so the store does not keep an Activity alive; once the Context is collected,
     * save and clear skip the file and only log an error. It is null until initialise, and load,
     * save and clear dereference it, so none of them may run before initialise.
     */
    private static WeakReference<Context> _contextRef = null;
    /**
     * The single store; set once by initialise and never reset, not even by clear.
     */
    private static PersistableCookieStore _instance = null;

    /**
     * Builds the store from the file and always returns a non-null store. Any read failure drops
     * every cookie read so far and yields an empty store, including a missing file on first run or
     * a file cut short mid-record.
     */
    private static PersistableCookieStore load() {
        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "+PersistableCookieStore::load");
        PersistableCookieStore store = null;
        Context context = _contextRef.get();
        if (context != null) {
            ObjectInputStream in = null;
            FileInputStream fileInput = null;
            try {
                // Throws FileNotFoundException, an IOException, when nothing has been saved yet;
                // the IOException handler below turns that into an empty store.
                fileInput = context.openFileInput(FILENAME);
                
                /* Construct ObjectInputStream from FileInputStream and read */
                in = new ObjectInputStream(fileInput);

                /* Read in the number of cookies */
                int numCookies = in.readInt();
                if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "PersistableCookieStore::load - Loading " + numCookies + " cookies");
                
                List<Cookie> cookies = new ArrayList<Cookie>();
                // The loop trusts the leading count, and must read fields exactly as save writes
                // them: six objects (name, value, comment, domain, expiry Date, path), then a
                // boolean and an int. Reordering either side makes every later field read as the
                // wrong one.
                for(int index = 0; index < numCookies; ++index) {
                    /* Read in the cookie attributes */
                    String name         = (String)in.readObject();
                    String value        = (String)in.readObject();
                    String comment      = (String)in.readObject();
                    String domain       = (String)in.readObject();
                    Date expiryDate     = (Date)in.readObject();
                    String path         = (String)in.readObject();
                    boolean isSecure    = in.readBoolean();
                    int version         = in.readInt();
                    
                    /* Construct the cookie */
                    BasicClientCookie cookie = new BasicClientCookie(name, value);
                    cookie.setComment(comment);
                    cookie.setDomain(domain);
                    cookie.setExpiryDate(expiryDate);
                    cookie.setPath(path);
                    cookie.setSecure(isSecure);
                    cookie.setVersion(version);
                    printCookie(cookie);

                    /* Add the cookie to the collection */
                    cookies.add(cookie);
                }
                
                /* Create the cookie store */ 
                store = new PersistableCookieStore();
                // Set after construction so that the list read from disk replaces the empty list
                // made by the private constructor.
                store._cookies = cookies;

                store.printCookies(cookies);
            }
            catch(IOException e) {
                if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "PersistableCookieStore::load - Unable to find cookie store file, assuming there hasn't been one created yet.", e);
            }
            catch(ClassNotFoundException e) {
                if (DLog.isErrorLoggingEnabled()) DLog.error("PersistableCookieStore", "PersistableCookieStore::load - Error creating class tree graph, this is pretty serious and should not be seen in release builds. Do not pass go, do not collect £200", e);
            }
            finally {
                StreamUtils.closeInPutStreamIgnoringErrors(fileInput);
                StreamUtils.closeInPutStreamIgnoringErrors(in);
            }
        }
        else {
            if (DLog.isErrorLoggingEnabled()) DLog.error("PersistableCookieStore", "PersistableCookieStore::save - The context passed in to load is null, you should pass in the app context so it is not null");

        }

        // Reached when the Context is gone or reading threw; returning an empty store means
        // callers never get null.
        if (store == null) {
            store = new PersistableCookieStore();
        }

        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "-PersistableCookieStore::load");
        return store;
    }
    
    /**
     * Logs each field of one cookie at debug level. It is used by load, save, addCookie and
     * clearExpired, so its "Writing" labels appear in all of them.
     */
    public static void printCookie(Cookie cookie) {
        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "PersistableCookieStore::printCookie - Begin Write Cookie");
        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "PersistableCookieStore::printCookie - Cookie toString() : " + cookie.toString());
        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "PersistableCookieStore::printCookie - Writing name " + cookie.getName());
        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "PersistableCookieStore::printCookie - Writing value " + cookie.getValue());
        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "PersistableCookieStore::printCookie - Writing comment " + cookie.getComment());
        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "PersistableCookieStore::printCookie - Writing domain " + cookie.getDomain());
        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "PersistableCookieStore::printCookie - Writing expiry " + cookie.getExpiryDate());
        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "PersistableCookieStore::printCookie - Writing path " + cookie.getPath());
        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "PersistableCookieStore::printCookie - Writing isSecure " + cookie.isSecure());
        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "PersistableCookieStore::printCookie - Writing version " + cookie.getVersion());
        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "PersistableCookieStore::printCookie - End Write Cookie");
    }
    
    /**
     * Initialises the PersistableCookieStore using the passed in context. This sets the 
     * WeakReference context then loads any cookies from storage. 
     * 
     * @param context The context the cookie store uses. 
     */
    public static void initialise(Context context) {
        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "+PersistableCookieStore::initialise");
        // The reference is replaced on every call, so a later call can give save and clear a fresh
        // Context. Cookies are still loaded only once per process, and a second initialise does
        // not reread the file.
        _contextRef = new WeakReference<Context>(context);
        if (_instance == null) {
            _instance = load();
        } 
        // Runs on every call, so after the first call it logs the current in-memory cookies, not
        // the file contents.
        _instance.printCookies(_instance._cookies);

        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "-PersistableCookieStore::initialise");
    }

    /**
     * Returns null until initialise has run.
     */
    public static PersistableCookieStore instance() {
        return _instance;
    }

    /**
     * Default constructor creates a cookie list. Constructor is private since 
     * PersistableCookieStore is singleton. 
     */
    private PersistableCookieStore() {
        // Only reached through load, which keeps a single instance.
        _cookies = new ArrayList<Cookie>();
    }
    
    /**
     * Replaces the whole file with a count followed by one record per persistent
     * BasicClientCookie. Example: a list holding a BasicClientCookie with an expiry date, one
     * without, and a cookie of another Cookie class writes a count of 1 and one record. The second
     * is skipped because BasicClientCookie.isPersistent is false when no expiry date is set, and
     * the third is logged as an error.
     */
    public void save() {
        Context context = _contextRef.get();
        if (context != null) {
            FileOutputStream fileOutput = null;
            ObjectOutputStream out = null;
            try {
                if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "PersistableCookieStore::save - Cookies in context:");
                printCookies(_cookies);            
    
                if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "PersistableCookieStore::save - Saving Cookies, om nom nom");
                
                /* Iterate number of cookies that need persisting */
                int nCookies = 0;
                // The count goes before the records and the stream cannot be rewound, so it must
                // be counted first. This pass must use the same test as the writing loop below, or
                // load will read past or short of the records.
                int nListSize = _cookies.size();
                for(int index = 0; index < nListSize; ++index) {
                    Cookie crntCookie = _cookies.get(index);
                    if(crntCookie instanceof BasicClientCookie && crntCookie.isPersistent()) {
                        nCookies++;
                    }
                }                    

                /* Open file output stream and construct ObjectOutputStream from it */
                fileOutput = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
                // Opening the output truncates the file. An IOException from here on can leave it
                // holding fewer records than its count, and load then discards all of them.
                out = new ObjectOutputStream(fileOutput);
                                                
                /* Save out the number of cookies */
                out.writeInt(nCookies);

                if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "PersistableCookieStore::save - Saving " + nCookies + " cookies");
                                
                /* Save out the cookies */
                nListSize = _cookies.size();
                for(int index = 0; index < nListSize; ++index) {
                    Cookie crntCookie = _cookies.get(index);
                    if (crntCookie instanceof BasicClientCookie) {
                        BasicClientCookie basicCookie = (BasicClientCookie)crntCookie;
                        if(basicCookie.isPersistent()) {
                            printCookie(basicCookie);    
                            // Fields go in the order load reads them. writeObject accepts null for
                            // comment, domain or path, and load gets those nulls back.
                            out.writeObject(basicCookie.getName());
                            out.writeObject(basicCookie.getValue());
                            out.writeObject(basicCookie.getComment());
                            out.writeObject(basicCookie.getDomain());
                            out.writeObject(basicCookie.getExpiryDate());
                            out.writeObject(basicCookie.getPath());
                            out.writeBoolean(basicCookie.isSecure());
                            out.writeInt(basicCookie.getVersion());
                        }
                    }
                    else {
                        if (DLog.isErrorLoggingEnabled()) DLog.error("PersistableCookieStore", "PersistableCookieStore::save - Not saving cookie " + context.toString() + "it is not an instance of BasicClientCookie");
                    }
                }
                /* ensure we flush the output stream */
                out.flush();
            }
            catch(FileNotFoundException e) {
                if (DLog.isErrorLoggingEnabled()) DLog.error("PersistableCookieStore", "PersistableCookieStore::save - Error persisting cookies (file not found exception). Nothing we can do so ignoring error :(", e);
            }
            catch(IOException e) {
                if (DLog.isErrorLoggingEnabled()) DLog.error("PersistableCookieStore", "PersistableCookieStore::save - Error persisting cookies. Nothing we can do so ignoring error :(", e);
            }
            finally {
                // Closing the object stream first lets it flush through to the file stream before
                // that stream is closed too.
                StreamUtils.closeOutPutStreamIgnoringErrors(out);
                StreamUtils.closeOutPutStreamIgnoringErrors(fileOutput);
            }
        }
        else {
            if (DLog.isErrorLoggingEnabled()) DLog.error("PersistableCookieStore", "PersistableCookieStore::save - The context passed in to initialise is null, you should pass in the app context so it is not null");
        }
    }
    
    /**
     * Puts a cookie in memory only, replacing every stored cookie with the same identity; call
     * save to persist it. Example: if the store holds "sid" for example.com at "/", adding a new
     * "sid" for the same domain and path removes the old one and appends the new one at the end. A
     * "sid" for path "/app" would be kept beside it.
     */
    public void addCookie(Cookie cookie) {
        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "+PersistableCookieStore::addCookie()");

        /* create a temp list of cookies to remove. This is to prevent ConcurrentModificationException */
        List<Cookie> cookiesToRemove = new ArrayList<Cookie>();

        /* loop over existing list and mark any cookies with same name as new cookie */
        for (int i = 0; i < _cookies.size(); i++) {
            Cookie internalCookie = _cookies.get(i);

            /* name, domain and path are compared, so the new cookie replaces only the same cookie */
            if (new CookieIdentityComparator().compare(internalCookie, cookie) == 0) {
                // Matches are gathered here and removed after the loop, so the index-based scan
                // never skips an element.
                cookiesToRemove.add(internalCookie);
            }
        }

        /* loop over and remove the ones marked for deletion */
        for (int i = 0; i < cookiesToRemove.size(); i++) {
            Cookie cookie2Remove = cookiesToRemove.get(i);
            _cookies.remove(cookie2Remove);
        }
        
        // Added even if it is already expired; clearExpired is what drops such cookies.
        _cookies.add(cookie);
        if (DLog.isDebugLoggingEnabled()) PersistableCookieStore.printCookie(cookie);
        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "+PersistableCookieStore::addCookie()");
    }

    public void clear() {
        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "+PersistableCookieStore::clear");
        // Memory is emptied even when the Context is gone. In that case the file survives, and its
        // cookies come back only when a new process loads them.
        _cookies.clear();
        Context context = _contextRef.get();
        if (context != null) {
            // deleteFile returns false when no file exists, and that result is ignored.
            context.deleteFile(FILENAME);
        }
        else {
            if (DLog.isErrorLoggingEnabled()) DLog.error("PersistableCookieStore", "PersistableCookieStore::clear - The context passed in to initialise is null, you should pass in the app context so it is not null");

        }
        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "-PersistableCookieStore::clear");        
    }

    /* Removes expired cookies from the store and returns true if any were removed,
     * false otherwise. */
    public boolean clearExpired(Date date) {
        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "+PersistableCookieStore::clearExpired");        
        boolean removedAny = false;
        // Example: for [A expired, B expired, C], A is removed at index 0, B then slides into
        // index 0 and is removed too, and C is checked last at index 0. These changes stay in
        // memory until save runs.
        for (int i = 0; i < _cookies.size(); i++) {
            Cookie cookie = _cookies.get(i);
            if (cookie.isExpired(date)) {
                if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "PersistableCookieStore::clearExpired clearing cookie");
                if (DLog.isDebugLoggingEnabled()) PersistableCookieStore.printCookie(_cookies.get(i));
                _cookies.remove(i);
                /* stay on this index, the next cookie has moved into it */
                i--;
                removedAny = true;
            }
        }
        if (DLog.isDebugLoggingEnabled()) DLog.debug("PersistableCookieStore", "+PersistableCookieStore::clearExpired");        
        // True if at least one cookie was dropped, even when the file still holds it.
        return removedAny;
    }

    @Override
    public List<Cookie> getCookies() {
        // Returns the internal list itself, not a copy. Changes a caller makes to it change the
        // store and are written by the next save.
        return _cookies;
    }

    /**
     * Logs only at debug level; the size check chooses between one line per cookie and a single
     * empty-store line.
     */
    public void printCookies(List<Cookie> cookies) {
        /* Print out number of cookies */
        if (cookies.size() > 0) {
            int noOfCookies = cookies.size();
            for (int i = 0; i < noOfCookies; i++) {
                Cookie cookie = cookies.get(i);
                if (DLog.isDebugLoggingEnabled()) DLog.debug("Cookie Store", "PersistableCookieStore::printCookies - Cookie type is " + cookie.getClass().toString());
                if (DLog.isDebugLoggingEnabled()) DLog.debug("Cookie Store", "PersistableCookieStore::printCookies - Cookie Details = " + cookie.toString());
            }
        } else {
            if (DLog.isDebugLoggingEnabled()) DLog.debug("Cookie Store", "No cookies in the cookie store");
        }

    }



}
