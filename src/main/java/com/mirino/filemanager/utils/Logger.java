/*
 * Routes log calls to android.util.Log by a numeric level. releaseLog passes every call to log,
 * while qaLog passes calls only when the boolean system property bst.debug.filemanager is true;
 * that property is read once and cached. log chooses the Log method from the level and attaches
 * the first throwable when one is given.
 */
package com.mirino.filemanager.utils;

import android.util.Log;

import com.mirino.filemanager.MediaManagerApplication;
import com.mirino.utils.SystemPropertiesProxy;

public class Logger {

    // Log levels, mapped onto android.util.Log methods
    public static final int DEBUG = 0;
    public static final int VERBOSE = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;
    public static final int ERROR = 4;

    /**
     * A Boolean rather than a boolean so that null can mean the property has not been read yet;
     * once set, later property changes are not seen in this process.
     */
    private static Boolean debugProp;
    private static void log(int level, String tag, String message, Throwable... throwables){
        // Varargs give an empty array when no throwable is passed, and any throwable after the
        // first is ignored.
        if (throwables != null && throwables.length > 0){
            switch (level){
                case DEBUG:
                    Log.d(tag, message,throwables[0]);
                    break;
                case VERBOSE:
                    Log.v(tag, message, throwables[0]);
                    break;
                case WARNING:
                    Log.w(tag, message, throwables[0]);
                    break;
                case INFO:
                    Log.i(tag, message, throwables[0]);
                    break;
                case ERROR:
                    Log.e(tag, message, throwables[0]);
                    break;
                default:
                    // Levels outside 0 to 4, such as 5, throw instead of being logged.
                    throw new IllegalArgumentException("Logger.Level =" + level + " not supported");
            }
        }
        else{
            switch (level){
                case DEBUG:
                    Log.d(tag, message);
                    break;
                case VERBOSE:
                    Log.v(tag, message);
                    break;
                case WARNING:
                    Log.w(tag, message);
                    break;
                case INFO:
                    Log.i(tag, message);
                    break;
                case ERROR:
                    Log.e(tag, message);
                    break;
                default:
                    throw new IllegalArgumentException("Logger.Level =" + level + " not supported");
            }
        }
    }

    public static void releaseLog(int level, String TAG, String message, Throwable... throwables){
        log(level, TAG, message, throwables);
    }
    public static void qaLog(int level, String TAG, String message, Throwable... throwable){
        if (isDebugPropSet()){
            log(level, TAG, message, throwable);
        }
    }

    private static boolean isDebugPropSet(){
        if (debugProp == null) {
            // The property is read through SystemPropertiesProxy with false as the default, using
            // the application context.
            debugProp = SystemPropertiesProxy.getBoolean(MediaManagerApplication.getContext(), "bst.debug.filemanager", false);
        }
        return debugProp;
    }
}
