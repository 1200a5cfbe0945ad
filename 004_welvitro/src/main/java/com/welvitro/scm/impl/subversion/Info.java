package com.welvitro.scm.impl.subversion;

import java.io.File;

/**
 * What "svn info" tells about one path. Revisions are 0 when unknown; the copy source is null
 * for a path that is not a copy.
 */
public class Info {
	/** The local file, or null for a URL. */
	public final File file;
	public final String path;
	public final String url;
	public final String reposRootUrl;
	public final String reposUUID;
	public final IPathState.NodeKind kind;
	public final String schedule;
	public final String copiedFromUrl;
	public final long copiedFromRev;
	public final long revision;
	public final long lastChangedRevision;
	public final String workingCopyRootPath;

	public Info(File file, String path, String url, String reposRootUrl, String reposUUID, IPathState.NodeKind kind,
			String schedule, String copiedFromUrl, long copiedFromRev, long revision, long lastChangedRevision,
			String workingCopyRootPath) {
		this.file = file;
		this.path = path;
		this.url = url;
		this.reposRootUrl = reposRootUrl;
		this.reposUUID = reposUUID;
		this.kind = kind;
		this.schedule = schedule;
		this.copiedFromUrl = copiedFromUrl;
		this.copiedFromRev = copiedFromRev;
		this.revision = revision;
		this.lastChangedRevision = lastChangedRevision;
		this.workingCopyRootPath = workingCopyRootPath;
	}

	public boolean isFile() {
		return kind == IPathState.NodeKind.FILE;
	}

	public boolean isDirectory() {
		return kind == IPathState.NodeKind.DIRECTORY;
	}

	@Override
	public String toString() {
		return url + "@" + revision;
	}
}
