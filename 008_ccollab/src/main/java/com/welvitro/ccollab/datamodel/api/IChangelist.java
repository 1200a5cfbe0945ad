/*
 * Read-only view of a changelist: its SCM identifiers, date, author and user, comment, the
 * versions it holds and its SCM, plus a comparator that sorts changelists by date.
 */
package com.welvitro.ccollab.datamodel.api;

import java.util.Comparator;
import java.util.Date;

public interface IChangelist extends IModelObject
{
	public static final IChangelist[] EMPTY_ARRAY = new IChangelist[0];

	/**
	 * Sorts by date, then by id when dates are equal; a null date or id throws
	 * NullPointerException.
	 */
	static final Comparator<IChangelist> BY_DATE = new Comparator<IChangelist>()
	{
		@Override
		public int compare(IChangelist x, IChangelist y)
		{
			int cmp = x.getDate().compareTo(y.getDate());
			if (cmp == 0)
			{
				cmp = x.getId().compareTo(y.getId());
			}
			return cmp;
		}
	};

	String getScmIdentifier();

	boolean isAtomic();

	String getFormattedIdentifier();

	boolean isLocal();

	Date getDate();

	String getAuthor();

	IUser getUser();

	String getComment();

	IVersion[] getVersions();

	IScm getScm();

	String getHostGuid();
}
