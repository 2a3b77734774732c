package com.mirino.filemanager.interfaces;

/**
 * Implemented by screens that show or hide an up arrow.
 */
public interface UpArrowState {
    /**
     * Method to set state of the up arrow - appear or disappear
     * @param upArrowState
     */
    public void setUpArrowState(boolean upArrowState);
}
