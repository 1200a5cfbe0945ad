package com.welvitro.diffs;

import com.welvitro.streams.BufferedTypedInputStream;
import com.welvitro.streams.ITypedInputStream;

import java.io.IOException;

/**
 * Diffs written by git: "diff --git" starts each file, its "index old..new" line gives the blob
 * ids as descriptions (empty when missing), and the "a/" and "b/" prefixes are taken off the names.
 */
public class DiffParserGit extends AbstractUnifiedDiffParser {
	private String prevId = "";
	private String nextId = "";

	public DiffParserGit(ITypedInputStream<String> lines) {
		super(lines);
	}

	@Override
	public boolean isMyFormat(BufferedTypedInputStream<String> lines) throws IOException {
		return hasLineStartingWith(lines, "diff --git ");
	}

	@Override
	public String getFormatName() {
		return "Git";
	}

	@Override
	protected void headerLine(String line) {
		if (line.startsWith("diff --git ")) {
			prevId = "";
			nextId = "";
		} else if (line.startsWith("index ")) {
			String[] ids = line.substring(6).split(" ")[0].split("\\.\\.");
			if (ids.length == 2) {
				prevId = ids[0];
				nextId = ids[1];
			}
		}
	}

	@Override
	protected String headerDesc(boolean prevSide) {
		return prevSide ? prevId : nextId;
	}

	@Override
	protected String fileName(String name) {
		String n = name.trim();
		if (n.startsWith("\"") && n.endsWith("\"") && n.length() > 1) {
			n = n.substring(1, n.length() - 1);
		}
		return (n.startsWith("a/") || n.startsWith("b/")) ? n.substring(2) : n;
	}
}
