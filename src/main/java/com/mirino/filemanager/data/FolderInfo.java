/*
 * A MediaInfo that keeps only the file names added to it, and is equal to any MediaInfo with the
 * same file path.
 */
package com.mirino.filemanager.data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderInfo extends MediaInfo {

	private final List<String> files = new ArrayList<>();

	@Override
	public boolean equals(Object o) {
		return o instanceof MediaInfo && getFilePath().equals(((MediaInfo) o).getFilePath());
	}

	public void addToFolder(String filePath) {
		files.add(new File(filePath).getName());
	}

	public List<String> getFiles() {
		return files;
	}
}
