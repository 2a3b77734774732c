package com.mirino.filemanager.data;

/**
 * Base of every file entry: a file path and a timestamp. Two entries are equal when their paths
 * are, whatever their kind, so list lookups such as contains() match by path.
 */
public class MediaInfo {

	private String filePath;
	private long timestamp;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MediaInfo && getFilePath().equals(((MediaInfo) o).getFilePath());
	}

	@Override
	public int hashCode() {
		return getFilePath().hashCode();
	}
}
