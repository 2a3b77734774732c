/*
 * Declares two getters that each return an android.os.Handler, named background and foreground.
 */
package com.mirino.filemanager.interfaces;

import android.os.Handler;

public interface Async {
    Handler getBackground();
    Handler getForeground();
}
