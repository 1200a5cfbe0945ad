/*
 * Base for filters bound to one column. It holds the filter's group, token and title together with
 * that column, reports the column as the only one referenced, and gives subclasses the column's
 * field SQL to build conditions on.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbFilter;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.Strings;

public abstract class AbstractDbFilterSingleColumn implements IDbFilter
{
	/**
	 * Derives everything from the column: its group; a token made from its data column title,
	 * turned into an identifier with Filter appended; and that same title, unchanged, as the
	 * filter title.
	 */
	public AbstractDbFilterSingleColumn(IDbColumn column)
	{
		this(column.getGroup(), Strings.toJavaIdentifier(column.getDataColumn().getTitle()) + "Filter", column.getDataColumn().getTitle(), column);
	}

	public AbstractDbFilterSingleColumn(String group, String token, String title, IDbColumn column)
	{
		this.group = group;
		this.token = token;
		this.title = title;
		this.column = column;
	}

	//--------------------------------------------------
	// IDbFilter Methods
	//--------------------------------------------------

	@Override
	public IDbColumn[] getReferencedColumns()
	{
		return new IDbColumn[] { column };
	}

	@Override
	public String getGroup()
	{
		return group;
	}

	@Override
	public String getToken()
	{
		return token;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	//--------------------------------------------------
	// Utility Methods
	//--------------------------------------------------

	protected final IDbColumn getColumn()
	{
		return column;
	}

	/**
	 * Get the SQL that details the field
	 *
	 * @param dialect
	 * @param engine
	 * @return the SQL as given by the column
	 * @see com.welvitro.ccollab.dynreport.IDbColumn#getFieldSql(IDatabaseDialect)
	 */
	protected final String getFieldSql(IDatabaseDialect dialect, Engine engine)
	{
		// The engine argument is ignored; the SQL comes from the column alone.
		return column.getFieldSql(dialect);
	}

	//--------------------------------------------------
	// Private Members
	//--------------------------------------------------

	private final String group;
	private final String token;
	private final String title;
	private final IDbColumn column;
}
