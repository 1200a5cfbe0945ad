package com.welvitro.scm.impl.subversion;

/**
 * One entry of "svn list": its path relative to the listed directory, and its kind.
 */
public class ListEntry {
	public final String url;
	public final IPathState.NodeKind kind;

	public ListEntry(String url, IPathState.NodeKind kind) {
		this.url = url;
		this.kind = kind;
	}

	@Override
	public String toString() {
		return url;
	}
}
