/*
 * Declares a single no-argument invalidate operation for implementers to refresh themselves.
 */
package com.mirino.filemanager.interfaces;

public interface Invalidatable {
  void invalidate();
}
