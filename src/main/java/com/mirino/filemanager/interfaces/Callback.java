/*
 * Declares a single callback, enterMultiSelection, with no arguments and no result.
 */
package com.mirino.filemanager.interfaces;

public interface Callback {
  void enterMultiSelection();
}
