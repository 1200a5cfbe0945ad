package com.welvitro.scm.impl.surround;

import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.PathUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * One line of a changelist's file section.
 */
public class SurroundChangelistPath {
	private static final String ACTION_ADD = "Add";
	private static final String ACTION_CHECKIN = "Check In";
	private static final String ACTION_RENAME = "Rename";
	private static final String ACTION_REMOVE = "Remove";
	private static final String ACTION_CREATE_REPOSITORY = "Create Repository";
	/**
	 * Needs at least one leading whitespace character before the digits. For example, " 7 x" gives
	 * "7".
	 */
	private static final Pattern PATTERN_CHANGELIST_VERSION = Pattern.compile("\\s+(\\d+).*");

	/*package*/ static final String[] FILE_ACTION_TYPES = new String[] { ACTION_ADD, ACTION_CHECKIN,
		ACTION_RENAME, ACTION_REMOVE, ACTION_CREATE_REPOSITORY };
	private final String path;
	private final String action;
	private final String version;

	public SurroundChangelistPath(String path, String action, String version) {
		this.path = path;
		this.action = action;
		this.version = version;
	}

	/**
	 * Returns the Surround server path that this changelist item points to.
	 *
	 * @return the Surround server path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Indicates whether the path that this changelist item points to is local (on disk) or remote
	 * (server-side).
	 *
	 * @return true if the path is local, false if it is remote
	 */
	public boolean isLocal() {
		// Delegates to PathUtils.isRoot. SurroundChangelist uses such paths directly as files.
		return PathUtils.isRoot(path);
	}

	public IScmCommitInfo.State getState() {
		// "Add" and "Check In" must match exactly. "Remove" matches as a prefix. Rename, Create
		// Repository and a null action all give UNKNOWN.
		if (StringUtils.isNotEmpty(action)) {
			if (action.equals(ACTION_CHECKIN)) {
				return IScmCommitInfo.State.CONTROLLED;
			} else if (action.equals(ACTION_ADD)) {
				return IScmCommitInfo.State.ADDING;
			} else if (action.startsWith(ACTION_REMOVE)) {
				return IScmCommitInfo.State.DELETING;
			}
		}

		return IScmCommitInfo.State.UNKNOWN;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	// Parses one line of the file section: path, action, version and further columns.
	public static SurroundChangelistPath parse(String line) {
		// Splits around a known action token, giving path, action and remainder.
		String parts[] = SurroundUtils.splitByWhitespaceDelimitedTokens(line, FILE_ACTION_TYPES);

		// A single part means no action token was found, so the line is skipped with null.
		if (parts.length > 1) {
			// An action with no following column throws IllegalArgumentException.
			Validate.isTrue(parts.length > 2, "Cannot parse changelist output: " + line);

			// Parts beyond the third are ignored.
			if (parts.length > 3) {
				ScmUtils.getLog().debug("Ambiguous content in changelist output: " + line);
			}

			String fileAction = parts[1];
			String path = StringUtils.trim(parts[0]);
			String version = null;

			// The version stays null when the column is empty or has no leading number.
			if (StringUtils.isNotEmpty(parts[2])) {
				Matcher m = PATTERN_CHANGELIST_VERSION.matcher(parts[2]);
				if (m.matches()) {
					version = m.group(1);
				}
			}

			SurroundChangelistPath changelistPath = new SurroundChangelistPath(path, fileAction,
					version);
			ScmUtils.getLog().debug("Found changelist path: " + changelistPath);
			return changelistPath;
		}

		return null;
	}
}
