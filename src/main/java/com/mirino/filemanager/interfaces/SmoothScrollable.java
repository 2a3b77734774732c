package com.mirino.filemanager.interfaces;

/**
 * Implemented by lists that can smoothly scroll to an item position.
 */
public interface SmoothScrollable {
    /**
     * Method to smoothly scroll to the given position.
     * @param position
     */
    public void smoothScroll(int position);
}
