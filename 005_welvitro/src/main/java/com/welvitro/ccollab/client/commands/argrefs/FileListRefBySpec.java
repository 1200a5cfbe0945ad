/*
 * Expands a single file spec into files through PathUtils.expandPaths whenever the list is
 * requested.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListRefBySpec implements IFileListRef {
	public FileListRefBySpec(String fileSpec) {
		this.fileSpec = fileSpec;
	}

	/**
	 * Nothing is cached: each call expands the spec again and returns a new mutable list.
	 */
	public List<File> getFileList() {
		String paths[] = PathUtils.expandPaths(new String[] {fileSpec}, true);
		ArrayList<File> result = new ArrayList<File>(paths.length);
		for (String path : paths) {
			result.add(new File(path));
		}
		return result;
	}

	private final String fileSpec;
}
