/*
 * Callback contract with three completion variants: failure with no result, several file names, or
 * a single file name.
 */
package com.mirino.filemanager.interfaces;

public interface OnTaskCompletedInterface {

    void onTaskCompleted();

    void onTaskCompleted(String[] files);

    void onTaskCompleted(String file);
}
