/*
 * Carries one commit as a plain bean that a caller fills field by field through the setters and
 * then reads through the RemoteSystemCommit overrides. Parent data is kept as lists, and the
 * single-parent getters read only the first element, so the order of those lists matters. Changed
 * files are gathered in a list that addFiles only appends to.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain;

import com.welvitro.ccollab.datamodel.remotesystem.domain.FileStatus;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Commit built from the API's commit and diff data, with its changed files.
 */
public class GitLabCommitInfo extends RemoteSystemCommit {
	private String hash;
	private Date date;
	private Date commitDate;
	private String message;
	private String url;
	private boolean merge;
	private String authorName;
	private String authorEmail;
	private boolean submoduleCommit;
	/**
	 * Starts as an empty list so getParentHash can test isEmpty without a null check; for the same
	 * reason setParentHashes must not be given null.
	 */
	private List<String> parentHashes = new ArrayList<>();
	/**
	 * getParentDate reads index 0 of this list, just as getParentHash reads index 0 of the hash
	 * list; it must not be set to null either.
	 */
	private List<Date> parentDates = new ArrayList<>();
	/**
	 * The list object is never replaced, only appended to, so repeated addFiles calls accumulate
	 * and duplicate entries are kept.
	 */
	private final List<File> files = new ArrayList<>();

	@Override
	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	@Override
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public Date getCommitDate() {
		return commitDate;
	}

	public void setCommitDate(Date commitDate) {
		this.commitDate = commitDate;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public boolean isMerge() {
		return merge;
	}

	public void setMerge(boolean merge) {
		this.merge = merge;
	}

	@Override
	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public String getAuthorEmail() {
		return authorEmail;
	}

	public void setAuthorEmail(String authorEmail) {
		this.authorEmail = authorEmail;
	}

	@Override
	public boolean isSubmoduleCommit() {
		return submoduleCommit;
	}

	public void setSubmoduleCommit(boolean submoduleCommit) {
		this.submoduleCommit = submoduleCommit;
	}

	@Override
	public List<String> getParentHashes() {
		return parentHashes;
	}

	public void setParentHashes(List<String> parentHashes) {
		this.parentHashes = parentHashes;
	}

	/**
	 * The first parent, or null for a commit without parents.
	 */
	@Override
	public String getParentHash() {
		return parentHashes.isEmpty() ? null : parentHashes.get(0);
	}

	public void setParentDates(List<Date> parentDates) {
		this.parentDates = parentDates;
	}

	@Override
	public Date getParentDate() {
		// Returns null when no dates were set or for a commit without parents, mirroring
		// getParentHash.
		return parentDates.isEmpty() ? null : parentDates.get(0);
	}

	@Override
	public List<String> getAuthorAliases() {
		// The name comes first and the email second, and each is skipped when null, so the result
		// has zero, one or two entries; for example name "dev" with no email gives ["dev"].
		List<String> aliases = new ArrayList<>();
		if (authorName != null) {
			aliases.add(authorName);
		}
		if (authorEmail != null) {
			aliases.add(authorEmail);
		}
		return aliases;
	}

	public List<File> getFiles() {
		return files;
	}

	public void addFiles(List<File> files) {
		// Appends in the order given; a null argument makes addAll throw NullPointerException.
		this.files.addAll(files);
	}

	/**
	 * Pairs a changed file's path with its FileStatus; both stay null until set.
	 */
	public static class File {
		private String name;
		private FileStatus status;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public FileStatus getStatus() {
			return status;
		}

		public void setStatus(FileStatus status) {
			this.status = status;
		}
	}
}
