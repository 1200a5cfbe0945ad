package com.welvitro.diffs;

import com.welvitro.streams.BufferedTypedInputStream;
import com.welvitro.streams.ITypedInputStream;

import java.io.File;
import java.io.IOException;

/**
 * Unified diffs written by "cvs diff -u": each file has an "Index:" line with its path and an
 * "RCS file:" line. The path of the "Index:" line names the file, under the working directory
 * when one is given; the revisions from the "---" and "+++" lines describe the sides.
 */
public class DiffParserCvs extends AbstractUnifiedDiffParser {
	private final File workingDirectory;
	private String indexPath;

	public DiffParserCvs(ITypedInputStream<String> lines) {
		this(lines, null);
	}

	public DiffParserCvs(ITypedInputStream<String> lines, File workingDirectory) {
		super(lines);
		this.workingDirectory = workingDirectory;
	}

	@Override
	public boolean isMyFormat(BufferedTypedInputStream<String> lines) throws IOException {
		return hasLineStartingWith(lines, "RCS file: ") && hasUnifiedFileHeader(lines);
	}

	@Override
	public String getFormatName() {
		return "CVS";
	}

	@Override
	protected void headerLine(String line) {
		if (line.startsWith("Index: ")) {
			indexPath = line.substring(7).trim();
		}
	}

	@Override
	protected String fileName(String name) {
		String path = indexPath != null ? indexPath : name.trim();
		return workingDirectory != null && !new File(path).isAbsolute() ? new File(workingDirectory, path).getPath() : path;
	}

	/**
	 * The revision, the last tab-separated field, when the side has one.
	 */
	@Override
	protected String fileDesc(String afterTab) {
		if (afterTab == null) {
			return null;
		}
		String[] fields = afterTab.split("\t");
		String last = fields[fields.length - 1].trim();
		return last.matches("\\d+(\\.\\d+)+") ? last : null;
	}
}
