package com.welvitro.ccollab.datamodel;

/**
 * Worked example: 5 added, 2 removed and 3 modified lines give getLinesAffected() of 10 and
 * getLinesDelta() of 3. With 1 added and 4 removed, the delta is -3. Modified lines never change
 * the delta, because they exist in both the oldest and latest versions.
 */
public interface IFileMetrics
{
	/**
	 * Returns the number of "pages" in this file.
	 */
	public int getPages();

	/**
	 * Returns the number of text lines in this file.
	 */
	public int getLines();

	/**
	 * Returns the number of added lines for this file. A line is considered
	 * "added" if it existed in the latest version, but not in the oldest
	 * version for this file.
	 * <p>
	 * The calculation is not actually based on the oldest or newest versions,
	 * but on version deltas. If a line is first added, then removed, and then
	 * re-added in subsequent versions, it is considered to be "added" only once
	 * in these metrics.
	 */
	public int getLinesAdded();

	/**
	 * Returns the number of removed lines for this file. A line is considered
	 * "removed" if it existed in the oldest version, but not in the latest
	 * version for this file.
	 * <p>
	 * The calculation is not actually based on the oldest or newest versions,
	 * but on version deltas. If a line is first removed, and then re-added in a
	 * subsequent version, it is considered to be "removed" only once in these
	 * metrics.
	 */
	public int getLinesRemoved();

	/**
	 * Returns the number of modified lines in for file. A line is considered
	 * "modified" if it present in both the latest and oldest versions of this
	 * file, but does not have identical contents.
	 * <p>
	 * The calculation is not actually based on the oldest or newest versions,
	 * but on version deltas. If a line is first modified, then modified again,
	 * it is considered to be "modified" only once in these metrics.
	 */
	public int getLinesModified();

	/**
	 * Returns the total number of lines affected by a version history. This is
	 * the <code>getLinesAdded() + getLinesRemoved() + getLinesModified();</code>
	 */
	public int getLinesAffected();

	/**
	 * Returns the net change in lines over a version history. This is
	 * the <code>getLinesAdded() - getLinesRemoved()</code>. If the value is
	 * negative, it indicates more lines were removed than added.
	 */
	public int getLinesDelta();

}
