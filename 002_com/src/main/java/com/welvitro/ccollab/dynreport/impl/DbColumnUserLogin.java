/*
 * Supplies a report column for the login of a joined user: the token and the heading are both the
 * given prefix plus Login, and the field is user_login under the user table's alias.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.IDataColumn;

/**
 * The login of a user that a table joins, such as a review's creator.
 */
public class DbColumnUserLogin extends AbstractDbColumn
{
	private final String titlePrefix;

	public DbColumnUserLogin(String tokenPrefix, String group, IDbTable userTable, String titlePrefix)
	{
		// For example, prefix creator gives the token creatorLogin.
		super(tokenPrefix + "Login", group, userTable);
		this.titlePrefix = titlePrefix;
	}

	@Override
	public IDataColumn getDataColumn()
	{
		return new DataColumn(titlePrefix + "Login");
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect)
	{
		return getTable().getAlias() + ".user_login";
	}
}
