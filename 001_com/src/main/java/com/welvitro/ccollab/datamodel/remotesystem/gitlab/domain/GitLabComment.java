/*
 * Maps the comment part of a GitLab note webhook onto RemoteSystemComment. Jackson fills text,
 * commit and type from the note, commit_id and noteable_type keys, and an optional nested Position
 * gives the file path and line numbers. A comment with no position counts as an overall comment,
 * and the path and line getters read the position, so they need one to be present.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemComment;

public class GitLabComment implements RemoteSystemComment {

	@JsonProperty("note")
	private String text;
	@JsonProperty("commit_id")
	private String commit;
	@JsonProperty("noteable_type")
	private CommentType type;
	private Position position;

	public String getCommit() {
		return commit;
	}

	public void setCommit(String commit) {
		this.commit = commit;
	}

	public CommentType getType() {
		return type;
	}

	public void setType(CommentType type) {
		this.type = type;
	}

	public Position getPosition() {
		return position;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public boolean isOverallComment() {
		return position == null;
	}

	@Override
	public String getCommitHash() {
		return commit;
	}

	@Override
	public String getPath() {
		// Assumes a position exists; on an overall comment (position null) this throws
		// NullPointerException.
		return position.getPath();
	}

	@Override
	public int getLine() {
		// Prefers the new-side line and falls back to old_line when new_line is null: new 12 and
		// old 10 gives 12, new null and old 10 gives 10. If both are null, unboxing throws
		// NullPointerException.
		return position.getNewLine() == null ? position.getOldLine() : position.getNewLine();
	}

	public enum CommentType {
		/**
		 * Jackson reads the GitLab strings Commit and MergeRequest into these constants.
		 */
		@JsonProperty("Commit")
		COMMIT,
		@JsonProperty("MergeRequest")
		MERGE_REQUEST
	}

	public static class Position {
		/**
		 * Only new_path is mapped, so the path is the file name after the change.
		 */
		@JsonProperty("new_path")
		private String path;
		@JsonProperty("new_line")
		private Integer newLine;
		@JsonProperty("old_line")
		private Integer oldLine;

		public Integer getNewLine() {
			return newLine;
		}

		public void setNewLine(Integer newLine) {
			this.newLine = newLine;
		}

		public Integer getOldLine() {
			return oldLine;
		}

		public void setOldLine(Integer oldLine) {
			this.oldLine = oldLine;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}
	}
}
