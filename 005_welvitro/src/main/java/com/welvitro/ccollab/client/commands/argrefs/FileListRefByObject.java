/*
 * Holds a snapshot of the given files, copied at construction and wrapped as unmodifiable, so
 * later changes to the source collection do not show through.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FileListRefByObject implements IFileListRef {
	public FileListRefByObject(Collection<File> fileList) {
		this.fileList = Collections.unmodifiableList(new ArrayList<File>(fileList));
	}

	public List<File> getFileList() {
		return fileList;
	}

	private final List<File> fileList;
}
