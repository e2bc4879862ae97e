/*
 * Gates Android log output on two static settings: a numeric level and a list of allowed tags.
 * Levels rise from NONE (-1) to VERBOSE (4). A message prints only when the current level is at
 * least the message's level and its tag, or "*", has been allowed. The level starts at NONE and
 * the tag list starts empty, so nothing prints until both setLogLevel and allowTag have been
 * called.
 */
package com.velteno.crystal.utils;

import java.util.ArrayList;
import java.util.List;

public class DLog {

    /**
     * Order matters: each is...Enabled test uses >=, so setting INFO also enables ERROR and
     * WARNING, but not DEBUG or VERBOSE.
     */
    public static final int NONE = -1;
    public static final int ERROR = 0;
    public static final int WARNING = 1;
    public static final int INFO = 2;
    public static final int DEBUG = 3;
    public static final int VERBOSE = 4;

    /**
     * Allowing this tag makes tagAllowed accept every tag.
     */
    public static final String LOG_ALL = "*";

    private static int _logLevel = NONE;
    private static List<String> _allowedTags = new ArrayList<String>();

    public static void setLogLevel( int level ) {
        _logLevel = level;
    }

    /**
     * Duplicates are skipped, so a single removeTag call, which removes one occurrence, is enough
     * to disallow a tag again.
     */
    public static void allowTag( String tag ) {
        if ( !_allowedTags.contains(tag) ) {
            _allowedTags.add(tag);
        }
    }

    public static void debug( String tag, String msg ) {
        debug(tag, msg, null);
    }

    public static void debug( String tag, String msg, Throwable e ) {
        if ( isDebugLoggingEnabled() ) {
            if ( tagAllowed(tag) ) {
                if ( isDebugLoggingEnabled() ) {
                    android.util.Log.d(tag, msg, e);
                }
            }
        }
    }

    public static void error( String tag, String msg ) {
        error(tag, msg, null);
    }

    public static void error( String tag, String msg, Throwable e ) {
        if ( isErrorLoggingEnabled() ) {
            if ( tagAllowed(tag) ) {
                if ( isErrorLoggingEnabled() ) {
                    android.util.Log.e(tag, msg, e);
                }
            }
        }
    }

    public static void info( String tag, String msg ) {
        info(tag, msg, null);
    }

    public static void info( String tag, String msg, Throwable e ) {
        if ( isInfoLoggingEnabled() ) {
            if ( tagAllowed(tag) ) {
                if ( isInfoLoggingEnabled() ) {
                    android.util.Log.i(tag, msg, e);
                }
            }
        }
    }

    public static boolean isDebugLoggingEnabled() {
        return _logLevel >= DEBUG;
    }

    public static boolean isErrorLoggingEnabled() {
        return _logLevel >= ERROR;
    }

    public static boolean isInfoLoggingEnabled() {
        return _logLevel >= INFO;
    }

    /**
     * True only at exactly NONE; any level below ERROR disables output, but only -1 makes this
     * return true.
     */
    public static boolean isNoLoggingEnabled() {
        return _logLevel == NONE;
    }

    public static boolean isVerboseLoggingEnabled() {
        return _logLevel >= VERBOSE;
    }

    public static boolean isWarningLoggingEnabled() {
        return _logLevel >= WARNING;
    }

    public static void removeTag( String tag ) {
        _allowedTags.remove(tag);
    }

    public static boolean tagAllowed( String tag ) {
        return _allowedTags.contains(LOG_ALL) || _allowedTags.contains(tag);
    }

    public static void verbose( String tag, String msg ) {
        verbose(tag, msg, null);
    }

    /**
     * The Throwable may be null, as the two-argument overloads pass it, and android.util.Log.v
     * then logs the message alone.
     */
    public static void verbose( String tag, String msg, Throwable e ) {
        if ( isVerboseLoggingEnabled() ) {
            if ( tagAllowed(tag) ) {
                android.util.Log.v(tag, msg, e);
            }
        }
    }

    public static void warning( String tag, String msg ) {
        warning(tag, msg, null);
    }

    public static void warning( String tag, String msg, Throwable e ) {
        if ( isWarningLoggingEnabled() ) {
            if ( tagAllowed(tag) ) {
                if ( isWarningLoggingEnabled() ) {
                    android.util.Log.w(tag, msg, e);
                }
            }
        }
    }
}
