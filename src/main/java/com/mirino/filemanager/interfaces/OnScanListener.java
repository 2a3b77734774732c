/*
 * Declares a listener told whether a scan completed successfully.
 */
package com.mirino.filemanager.interfaces;

public interface OnScanListener {
    void onScanComplete(boolean isSuccess);
}
