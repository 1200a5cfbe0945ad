package com.welvitro.scm.impl.tfs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Changeset name container. Supports both decorated (with a leading letter C) 
 * and undecorated formats. The name is not validated in a remote repository.
 */
public class TfsChangesetName {

	/** 
	 * Construct instance given a changeset name in decorated (with a leading letter C) 
	 * or undecorated format. The name is not validated in a remote repository.
	 */
	public TfsChangesetName(String changesetName) {
		// Null and empty input both become an empty name with no revision, so getName never
		// returns null.
		if (StringUtils.isEmpty(changesetName)) {
			this.changesetName = "";
			this.revision = null;
		}
		else {
			this.changesetName = changesetName;
			Matcher matcher = PATTERN_REVISION.matcher(changesetName);

			if (matcher.matches()) {
				this.revision = matcher.group(1);
			}
			else {
				this.revision = null;
			}
		}
	}

	/** Gets the original changeset name. */
	public String getName() {
		return changesetName;
	}

	/**
	 * Test whether the changeset name represents a revision 
	 * @return true if the changeset name is a revision
	 */
	public boolean isRevision() {
		return revision != null;
	}

	/** 
	 * Gets changeset associated with the revision 
	 * @return Undecorated changeset given the changeset name 
	 * if the change set name is a revision; otherwise null 
	 */
	public String getChangeset() {
		return revision;
	}

	/** 
	 * Gets decorated changeset
	 * @return Decorated changeset (with a leading letter C) 
	 * if the changeset name is a revision; otherwise null
	 */
	public String getDecoratedChangeset() {
		// Always uses an uppercase C, whatever the input had: "c7" gives "C7".
		return isRevision() ? "C" + revision : null;
	}

	private final String changesetName;
	private final String revision;

	/**
	 * The whole name must match: an optional C or c, then digits only. "C123", "c123" and "123"
	 * all give revision "123". "C", "12a" and " 12" are not revisions.
	 */
	private static final Pattern PATTERN_REVISION = Pattern.compile("[Cc]?(\\d+)");
}
