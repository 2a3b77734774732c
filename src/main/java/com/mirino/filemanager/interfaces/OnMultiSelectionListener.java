/*
 * Declares the operations a multi-select controller offers: adding, removing and querying selected
 * paths, and switching selection mode.
 */
package com.mirino.filemanager.interfaces;

public interface OnMultiSelectionListener {
    void addPathToSelection(String path);

    void removePathFromSelection(String path);

    boolean getSelectionEnabled();

    void setSelectionEnabled(boolean selectionEnabled);

    boolean isPathSelected(String path);
}
