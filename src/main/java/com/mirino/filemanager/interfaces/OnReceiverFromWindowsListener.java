/*
 * Declares a listener that receives a message string to display as a toast.
 */
package com.mirino.filemanager.interfaces;

public interface OnReceiverFromWindowsListener {
    void showToast(String message);
}
