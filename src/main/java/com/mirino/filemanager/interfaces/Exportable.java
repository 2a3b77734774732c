/*
 * Declares a setter that switches an implementer's multi-selection flag on or off.
 */
package com.mirino.filemanager.interfaces;

public interface Exportable {
  void setMultiSelection(boolean multiSelection);
}
