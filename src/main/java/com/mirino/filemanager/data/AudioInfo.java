/*
 * A subclass of MediaInfo that adds no fields or methods.
 */
package com.mirino.filemanager.data;

public class AudioInfo extends MediaInfo {
}
