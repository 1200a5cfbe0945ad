/*
 * Wraps a FileMetricsData record of line and page counts for one file version. Package-level
 * setters fill the record from content: total lines for a lone version, all lines counted as added
 * for a first version, the engine's text line counter comparing two versions, and a page count for
 * documents. The line setters pick a file type from the path of the version loaded by the stored
 * id. The static getVersionChangeMetrics works on its own from a line diff and touches no stored
 * data.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;
import com.welvitro.filetypes.FileTypeBase;
import com.welvitro.filetypes.FileTypeUtils;
import com.welvitro.filetypes.coloring.ContentSourceByteArray;
import com.welvitro.io.MultiEncodingReader;
import com.welvitro.linecount.ITextLinesCounter;

public final class FileMetrics extends EngineObjectBase<FileMetrics, FileMetricsData> implements IFileMetrics
{
  /**
   * Shared empty array, so callers with no metrics need not allocate one.
   */
  public static final FileMetrics[] EMPTY_ARRAY = new FileMetrics[] {};

  public FileMetrics(Engine engine, FileMetricsData data)
  {
    super(engine, data);
  }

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

  public int getLinesAffected()
  {
    // Derived, not stored; for example, 3 added, 2 removed and 4 modified gives 9.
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

  void setMetricsForSingletonVersion(byte[] content)
  {
    ITextLinesCounter counter = getEngine().getTextLinesCounter();
    // The file type comes from the version's path, so the version must load from data.versionId
    // before counting can start.
    FileTypeBase fileType = FileTypeUtils.getFileTypeByFileName(getVersion().getFilePath());
    ITextLinesCounter.Counts counts = counter.count(new ContentSourceByteArray(content, fileType, null));
    data.lines = counts.lines;
  }

  /**
   * With no previous content, every line counts as added and as net change; the removed and
   * modified fields are left untouched.
   */
  void setMetricsForFirstVersion(byte[] content)
  {
    ITextLinesCounter counter = getEngine().getTextLinesCounter();
    FileTypeBase fileType = FileTypeUtils.getFileTypeByFileName(getVersion().getFilePath());
    ITextLinesCounter.Counts counts = counter.count(new ContentSourceByteArray(content, fileType, null));
    data.lines = counts.lines;
    data.linesAdded = counts.lines;
    data.linesDelta = counts.lines;
  }

  /**
   * Sets all five line fields from one comparison by the counter; the page count is left
   * untouched.
   */
  void setMetricsForTwoVersions(byte[] previousContent, byte[] currentContent)
  {
    ITextLinesCounter counter = getEngine().getTextLinesCounter();
    FileTypeBase fileType = FileTypeUtils.getFileTypeByFileName(getVersion().getFilePath());
    ContentSourceByteArray currentSource = new ContentSourceByteArray(currentContent, fileType, null);
    ContentSourceByteArray previousSource = new ContentSourceByteArray(previousContent, fileType, null);

    ITextLinesCounter.Counts counts = counter.count(previousSource, currentSource);
    data.lines = counts.lines;
    data.linesAdded = counts.linesAdded;
    data.linesRemoved = counts.linesRemoved;
    data.linesModified = counts.linesModified;
    data.linesDelta = counts.linesDelta;
  }

  /**
   * Only the page count is set; the line fields keep their current values.
   */
  void setMetricsForDocument(int pages)
  {
    data.pages = pages;
  }

  public static int[] getVersionChangeMetrics(byte[] previousContent, byte[] currentContent)
  {
    // Both byte arrays are decoded to lines by MultiEncodingReader before diffing, so the arrays
    // may use different encodings.
    String[] prevLines = MultiEncodingReader.convertToLinesForDiff(previousContent);
    String[] currLines = MultiEncodingReader.convertToLinesForDiff(currentContent);
    Diff[] diffs = DiffUtils.computeDifferences(prevLines, currLines);
    return getVersionChangeMetrics(diffs);
  }

  /**
   * The result order is added, modified, removed; for example, one insertion of 3 lines and one
   * deletion of 2 lines gives {3, 0, 2}.
   */
  public static int[] getVersionChangeMetrics(Diff[] diffs)
  {
    int linesAdded = 0;
    int linesRemoved = 0;
    int linesModified = 0;

    for(int d = 0; d < diffs.length; d++)
    {
      Diff diff = diffs[d];
      // The tests are checked in this order and are exclusive, so a diff reported as a
      // modification is never also counted as an insertion or a deletion.
      if (diff.isModification())
      {
        // A modification counts the larger of its two sides; for example, replacing 2 lines with 5
        // adds 5 to the modified count and nothing to the added count.
        linesModified += Math.max(diff.getLinesInserted(), diff.getLinesDeleted());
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

    return new int[] {linesAdded, linesModified, linesRemoved};
  }
}
