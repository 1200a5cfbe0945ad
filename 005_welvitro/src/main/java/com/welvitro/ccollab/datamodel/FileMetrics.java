package com.welvitro.ccollab.datamodel;

import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;
import com.welvitro.io.MultiEncodingReader;

/**
 * Holds statistic information about a file version.
 */

public final class FileMetrics extends EngineObjectBase<FileMetrics, FileMetricsData> implements IFileMetrics
{
	/** Creates a new object. */
	public FileMetrics(Engine engine, FileMetricsData data)
	{
		super(engine, data);
	}

	/**
	 * An empty array, for uniformity.
	 */
	public static final FileMetrics[] EMPTY_ARRAY = new FileMetrics[0];

	public int getPages()
	{
		return data.pages;
	}

	public int getLines()
	{
		return data.lines;
	}

	public int getLinesAdded()
	{
		return data.linesAdded;
	}

	public int getLinesRemoved()
	{
		return data.linesRemoved;
	}

	public int getLinesModified()
	{
		return data.linesModified;
	}

	/**
	 * This is the sum of the three change counts. For example, 4 added, 2 removed and 3 modified
	 * gives 9.
	 */
	public int getLinesAffected()
	{
		return getLinesAdded() + getLinesRemoved() + getLinesModified();
	}

	public int getLinesDelta()
	{
		return data.linesDelta;
	}

	public Version getVersion()
	{
		return getEngine().loadEngineObjectById(Version.class, data.versionId);
	}

	// ------------------------------
	//
	// Related operations
	//
	// ------------------------------

	/**
	 * Sets the line count for a version that is not compared to any other.
	 * @param content
	 */
	void setMetricsForSingletonVersion(byte[] content)
	{
		String[] lines = MultiEncodingReader.convertToLinesForDiff(content);
		// Only the line count is set. The added, removed, modified and delta counts keep their
		// current values.
		data.lines = lines.length;
	}
	
	/**
	 * Sets the metrics for a first version, where every line counts as added.
	 * @param content
	 */
	void setMetricsForFirstVersion(byte[] content)
	{
		String[] lines = MultiEncodingReader.convertToLinesForDiff(content);
		data.lines = lines.length;
		// Every line counts as added, so 40 lines gives linesAdded 40 and linesDelta 40.
		data.linesAdded = data.lines;
		data.linesDelta = data.lines;
	}

	/**
	 * Sets the metrics by comparing a version with its predecessor.
	 * @param previousContent
	 * @param currentContent
	 */
	void setMetricsForTwoVersions(byte[] previousContent,
		byte[] currentContent)
	{
		String[] prevLines = MultiEncodingReader.convertToLinesForDiff(previousContent);
		String[] currLines = MultiEncodingReader.convertToLinesForDiff(currentContent);

		// The array order is added, modified, removed, so index 1 is modified and index 2 is
		// removed.
		final int[] changeMetrics = getVersionChangeMetrics(previousContent, currentContent);
		data.lines = currLines.length;
		data.linesAdded = changeMetrics[0];
		data.linesRemoved = changeMetrics[2];
		data.linesModified = changeMetrics[1];
		// This is signed. For example, 100 previous lines and 90 current lines gives -10.
		data.linesDelta = currLines.length - prevLines.length;
	}

	/**
	 * Sets the page count for a document.
	 * @param pages
	 */
	void setMetricsForDocument(int pages)
	{
		data.pages = pages;
	}

	/**
	 * Gets the version metrics, comparing two copies of the same file.
	 * 
	 * @param previousContent
	 *        The previous version's content.
	 * @param currentContent
	 *        The current version's content.
	 * @return An array of three numbers - number of added lines, number of modified
	 *         lines, number of removed lines.
	 */
	static public int[] getVersionChangeMetrics(byte[] previousContent,
		byte[] currentContent)
	{
		//Now do a diff and get the metrics from it.
		String[] prevLines = MultiEncodingReader.convertToLinesForDiff(previousContent);
		String[] currLines = MultiEncodingReader.convertToLinesForDiff(currentContent);

		Diff[] diffs = DiffUtils.computeDifferences(prevLines, currLines);

		return getVersionChangeMetrics(diffs);
	}

	/**
	 * Gets the version metrics from a series of diffs.
	 * 
	 * @param diffs
	 *        The diffs.
	 * @return An array of three numbers - number of added lines, number of modified
	 *         lines, number of removed lines.
	 */
	public static int[] getVersionChangeMetrics(Diff[] diffs)
	{
		int linesAdded = 0;
		int linesRemoved = 0;
		int linesModified = 0;

		for (int d = 0; d < diffs.length; d++)
		{
			Diff diff = diffs[d];

			if (diff.isModification())
			{
				// A modification counts the larger side only. For example, 3 lines replaced by 5
				// counts as 5 modified, and nothing is added to linesAdded or linesRemoved.
				linesModified += Math.max(
						diff.getLinesInserted(),
						diff.getLinesDeleted());
			}
			else if (diff.isInsertion())
			{
				linesAdded += diff.getLinesInserted();
			}
			else if (diff.isDeletion())
			{
				linesRemoved += diff.getLinesDeleted();
			}
		}
		// The order is added, modified, removed, which differs from the order of the local
		// variables.
		return new int[] { linesAdded, linesModified, linesRemoved };

	}

}
