/*
 * Asks the platform media scanner to index one path and reports the result to an OnScanListener.
 * On Android Q and later, scan() calls the static MediaScannerConnection.scanFile with this object
 * as the completion callback. On older versions it connects the held connection, and
 * onMediaScannerConnected then requests the scan with the given MIME type. onScanCompleted passes
 * the snack-bar flag to the listener, while a disconnect, a disk I/O error or an exception in
 * scan() reports completion with false. isMediaScannerScanning separately checks whether the
 * external volume is being scanned.
 */
package com.mirino.filemanager.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.mirino.filemanager.interfaces.OnScanListener;

public class MediaScannerWrapper implements MediaScannerConnection.MediaScannerConnectionClient, MediaScannerConnection.OnScanCompletedListener {
    private static final String TAG = "com.mirino.filemanager." + MediaScannerWrapper.class.getSimpleName();
    private final MediaScannerConnection mConnection;
    private final OnScanListener onScanListener;
    private final String mPath;
    private final String mMimeType;
    private final boolean mShowSnackBar;
    private final Context context;

    public MediaScannerWrapper(Context context, String path, String mimeType, OnScanListener listener,
                               boolean shouldShowSnackBar) {
        Logger.qaLog(Logger.DEBUG, TAG, "MediaScannerWrapper constructor");
        // The application context serves the Q-and-later static scan, while the connection below
        // is built with the caller's context.
        this.context = context.getApplicationContext();
        mPath = path;
        mMimeType = mimeType;
        mConnection = new MediaScannerConnection(context, this);
        onScanListener = listener;
        mShowSnackBar = shouldShowSnackBar;
    }

    public void onMediaScannerConnected() {
        Logger.qaLog(Logger.DEBUG, TAG, "MediaScannerWrapper onMediaScannerConnected");
        try {
            // Reached only on the pre-Q path, after connect() in scan() has bound to the scanner.
            mConnection.scanFile(mPath, mMimeType);
        } catch (SQLiteDiskIOException sqldioe) {
            // A disk I/O failure disconnects and calls onDisconnected directly, so the listener
            // still hears completion, with false for the snack bar.
            mConnection.disconnect();
            onDisconnected();
            Logger.releaseLog(Logger.ERROR, TAG, "sqldioe exception while scanning file");
        }
    }

    public void onScanCompleted(String path, Uri uri) {
        Logger.qaLog(Logger.DEBUG, TAG, "MediaScannerWrapper onScanCompleted");
        try {
            // Exceptions from the listener are logged and swallowed, so they don't propagate back
            // into the scanner callback.
            onScanListener.onScanComplete(mShowSnackBar);
        } catch (Exception e) {
            Logger.releaseLog(Logger.ERROR, TAG, "Exception: "+e);
        }
    }

    public void onDisconnected() {
        Logger.qaLog(Logger.DEBUG, TAG, "MediaScannerWrapper onScanCompleted");
        try {
            // Always passes false, so no snack bar is requested when the scan ends by
            // disconnecting.
            onScanListener.onScanComplete(false);
        } catch (Exception e) {
            Logger.releaseLog(Logger.ERROR, TAG, "exception in mediascannerwrapper, will be showing cached data");
        }
    }

    public void scan() {
        Logger.qaLog(Logger.DEBUG, TAG, "MediaScannerWrapper scan");
        try {
            // On Q and later, the stored MIME type and connection go unused; the path goes to
            // scanFile with null MIME types.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaScannerConnection.scanFile(context, new String[]{mPath}, null, this);
            } else {
                mConnection.connect();
            }
        } catch (Exception e) {
            // A failure to start the scan is handled like a disconnect, so the listener still gets
            // one completion call.
            onDisconnected();
            Logger.qaLog(Logger.VERBOSE, TAG, "exception in mediascannerwrapper, will be showing cached data");
        }
    }

    public MediaScannerConnection getConnection() {
        return mConnection;
    }

    /**
     * True only when the query returns exactly one row whose first column is "external"; a null
     * resolver, a failed query, or zero or several rows give false.
     */
    public static boolean isMediaScannerScanning(ContentResolver cr) {
        boolean result = false;
        Cursor cursor = query(cr, MediaStore.getMediaScannerUri(), new String[]{MediaStore.MEDIA_SCANNER_VOLUME},
                null, null, null);
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                result = "external".equals(cursor.getString(0));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Turns a null resolver or any exception from query into null, so callers need only a null
     * check.
     */
    private static Cursor query(ContentResolver resolver, Uri uri, String[] projection,
                                String selection, String[] selectionArgs, String sortOrder) {
        if (resolver == null) {
            return null;
        }
        try {
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            return null;
        }
    }
}
