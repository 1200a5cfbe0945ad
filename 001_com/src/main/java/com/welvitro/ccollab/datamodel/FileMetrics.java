/*
 * Holds line and page counts for one file version in a FileMetricsData record, and the getters
 * read those fields directly. The package-private setters fill the record in one of four ways: one
 * version counted alone, a first version where every line counts as added, two versions compared
 * by the engine's line counter, or a document measured only in pages. Line counting uses a
 * highlighting schema chosen from the version's file path, so getVersion must resolve before any
 * of the three counting setters runs. The static getVersionChangeMetrics methods stand apart from
 * the stored data and diff raw bytes line by line into added, modified and removed totals.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;
import com.welvitro.filetypes.FileTypeUtils;
import com.welvitro.filetypes.coloring.ContentSourceByteArray;
import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.highlighting.IHighlightingSchemasManager;
import com.welvitro.io.MultiEncodingReader;
import com.welvitro.linecount.ITextLinesCounter;
import com.welvitro.linecount.ITextLinesCounter.Counts;

public final class FileMetrics extends EngineObjectBase<FileMetrics, FileMetricsData> implements IFileMetrics
{
	@SuppressWarnings("hiding")
	public static final FileMetrics[] EMPTY_ARRAY = new FileMetrics[0];

	public FileMetrics(Engine inEngine, FileMetricsData inData)
	{
		super(inEngine, inData);
	}

	private IHighlightingSchemasManager getHighlightingSchemasManager()
	{
		Engine engine = getEngine();
		return engine.getHighlightingSchemasManager();
	}

	@Override
	public int getPages()
	{
		return data.pages;
	}

	@Override
	public int getLines()
	{
		return data.lines;
	}

	@Override
	public int getLinesAdded()
	{
		return data.linesAdded;
	}

	@Override
	public int getLinesRemoved()
	{
		return data.linesRemoved;
	}

	@Override
	public int getLinesModified()
	{
		return data.linesModified;
	}

	@Override
	public int getLinesAffected()
	{
		// Summed on each call rather than stored; for example, 4 added, 2 removed and 3 modified
		// give 9.
		return getLinesAdded() + getLinesRemoved() + getLinesModified();
	}

	@Override
	public int getLinesDelta()
	{
		return data.linesDelta;
	}

	public Version getVersion()
	{
		return getEngine().loadEngineObjectById(Version.class, data.versionId);
	}

	/**
	 * Sets only the total line count; the added, removed, modified and delta fields keep their
	 * current values, which start at 0 in FileMetricsData.
	 */
	void setMetricsForSingletonVersion(byte[] versionContent)
	{
		ITextLinesCounter textLinesCounter = getEngine().getTextLinesCounter();
		final IHighlightingSchema schema = FileTypeUtils.getHighlightingSchema(getHighlightingSchemasManager(),
				getVersion().getFilePath());
		final Counts counts = textLinesCounter.count(new ContentSourceByteArray(versionContent, schema, null));
		data.lines = counts.lines;
	}

	void setMetricsForFirstVersion(byte[] versionContent)
	{
		ITextLinesCounter textLinesCounter = getEngine().getTextLinesCounter();
		final IHighlightingSchema schema = FileTypeUtils.getHighlightingSchema(getHighlightingSchemasManager(),
				getVersion().getFilePath());
		final Counts counts = textLinesCounter.count(new ContentSourceByteArray(versionContent, schema, null));
		data.lines = counts.lines;
		// Every line of a first version is new, so added and delta both equal the total; a
		// 120-line file gives 120 for each.
		data.linesAdded = counts.lines;
		data.linesDelta = counts.lines;
	}

	void setMetricsForTwoVersions(byte[] priorVersionContent, byte[] currentVersionContent)
	{
		ITextLinesCounter textLinesCounter = getEngine().getTextLinesCounter();
		final IHighlightingSchema schema = FileTypeUtils.getHighlightingSchema(getHighlightingSchemasManager(),
				getVersion().getFilePath());
		ContentSourceByteArray currentContentSource = new ContentSourceByteArray(currentVersionContent, schema, null);
		ContentSourceByteArray priorContentSource = new ContentSourceByteArray(priorVersionContent, schema, null);
		// The two-argument count compares prior against current content, and both are read with
		// the schema taken from this version's path.
		Counts counts = textLinesCounter.count(priorContentSource, currentContentSource);
		data.lines = counts.lines;
		data.linesAdded = counts.linesAdded;
		data.linesRemoved = counts.linesRemoved;
		data.linesModified = counts.linesModified;
		data.linesDelta = counts.linesDelta;
	}

	/**
	 * A document has no line metrics, so every line count is reset to 0 and only pages carries
	 * information.
	 */
	void setMetricsForDocument(int pages)
	{
		data.lines = 0;
		data.linesAdded = 0;
		data.linesModified = 0;
		data.linesRemoved = 0;
		data.linesDelta = 0;
		data.pages = pages;
	}

	/**
	 * Calculates added, modified and removed lines for the given version content in comparison with prior version
	 *
	 * @param priorVersionContent
	 * @param currentVersionContent
	 * @return an array with three elements: added lines, modified lines and removed lines, in this order
	 */
	public static int[] getVersionChangeMetrics(byte[] priorVersionContent, byte[] currentVersionContent)
	{
		// Both inputs are split into lines the same way before diffing, so line boundaries match
		// between the two sides.
		final String[] priorLines = MultiEncodingReader.convertToLinesForDiff(priorVersionContent);
		final String[] currentLines = MultiEncodingReader.convertToLinesForDiff(currentVersionContent);
		Diff[] diffs = DiffUtils.computeDifferences(priorLines, currentLines);

		return getVersionChangeMetrics(diffs);
	}

	/**
	 * @param diffs a difference array
	 * @return an array with three elements: added lines, modified lines and removed lines, in this order
	 */
	public static int[] getVersionChangeMetrics(final Diff[] diffs)
	{
		int linesAdded = 0;
		int linesRemoved = 0;
		int linesModified = 0;

		Diff diff;
		// Each diff lands in at most one bucket, with modification tested first; a diff that
		// matches none of the three tests is not counted.
		for (int d = 0; d < diffs.length; d++)
		{
			diff = diffs[d];
			if (diff.isModification())
			{
				// A modification counts the larger side of the hunk, so replacing 3 lines with 5
				// adds 5 modified lines, not 3 modified and 2 added.
				linesModified += Math.max(diff.getLinesInserted(), diff.getLinesDeleted());
			}
			else if (diff.isInsertion())
				linesAdded += diff.getLinesInserted();
			else if (diff.isDeletion())
				linesRemoved += diff.getLinesDeleted();
		}

		// The order is added, modified, removed, which is not the order of the fields in the data
		// record.
		return new int[] { linesAdded, linesModified, linesRemoved };
	}
}
