/*
 * Declares a listener notified with an integer folder position when fragments change.
 */
package com.mirino.filemanager.interfaces;

public interface OnChangeFragmentListener {
    void onChangeFragment(int folderPosition);
}
