/*
 * A MediaInfo subclass with no members of its own.
 */
package com.mirino.filemanager.data;

public class VideoInfo extends MediaInfo {
}
