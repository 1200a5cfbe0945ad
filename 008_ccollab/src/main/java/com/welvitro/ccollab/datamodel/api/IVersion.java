/*
 * Read-only version of one file in a changelist: its date, author, comment, paths, SCM version and
 * change type, content and metrics, links to the previous and next versions, and a comparator that
 * sorts versions chronologically.
 */
package com.welvitro.ccollab.datamodel.api;

import com.welvitro.ccollab.datamodel.IFileMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.Date;

public interface IVersion extends IModelObject
{
	public static final IVersion[] EMPTY_ARRAY = new IVersion[0];
	
	/**
	 * Change type codes as boxed Characters; compare a getChangeType result with equals, since ==
	 * on Character objects is not reliable for every value.
	 */
	public static final Character TYPE_UNKNOWN = '?';
	public static final Character TYPE_MODIFIED = 'M';
	public static final Character TYPE_ADDED = 'A';
	public static final Character TYPE_DELETED = 'D';
	public static final Character TYPE_BRANCHED = 'B';
	public static final Character TYPE_INTEGRATED = 'I';
	public static final Character TYPE_UPLOADED = 'U';
	public static final Character TYPE_REVERTED = 'R';

	/**
	 * Sorts by date, then by owning changelist id, then by version id; two versions at the same
	 * time in changelists 5 and 7 sort with changelist 5 first, and within one changelist the
	 * lower version id wins. A null changelist, date or id throws NullPointerException.
	 */
	static final Comparator<IVersion> BY_DATE_COMPARATOR = new Comparator<IVersion>()
	{
		@Override
		public int compare(IVersion x, IVersion y)
		{
			int cmp = x.getDate().compareTo(y.getDate());
			if (cmp == 0)
			{
				cmp = x.getChangelist().getId().compareTo(y.getChangelist().getId());
			}
			if (cmp == 0)
			{
				cmp = x.getId().compareTo(y.getId());
			}
			return cmp;
		}
	};

	IChangelist getChangelist();

	Date getDate();

	String getAuthor();

	String getComment();

	String getFilePath();

	String getLocalFilePath();

	String getScmVersion();

	String getFormattedScmVersion();

	Character getChangeType();

	boolean isLocalVersion();

	boolean isRemoteUrl();

	String getContentMD5();

	IFileMetrics getMetrics();

	IVersion getPreviousVersion();

	IVersion getNextVersion();

	boolean isContentAvailable();

	/**
	 * The content accessors can throw IOException; the Charset overload lets the caller choose the
	 * text encoding instead of taking the implementation's choice.
	 */
	InputStream getContentStream() throws IOException;

	String[] getContentAsLines() throws IOException;

	String[] getContentAsLines(Charset charset) throws IOException;

	boolean isBinary();

	boolean isImage();
}
