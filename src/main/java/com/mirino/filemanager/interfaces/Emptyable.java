/*
 * Declares one query, isEmpty, that implementers answer with a boolean.
 */
package com.mirino.filemanager.interfaces;

public interface Emptyable {
  boolean isEmpty();
}
