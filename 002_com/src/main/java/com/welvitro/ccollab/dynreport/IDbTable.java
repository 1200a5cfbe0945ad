/*
 * Describes a table a report can join: its alias, the SQL that names it and its ON condition. It
 * also carries a partial order among tables, which is used to sequence the joins.
 */
package com.welvitro.ccollab.dynreport;

import com.welvitro.collections.PartialOrdering;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;

/**
 * The interface all dynamic report tables must implement.
 */
public interface IDbTable extends PartialOrdering.IPartiallyOrdered<IDbTable> {

	String getAlias();

	Collection<IDbTable> getDependants();

	boolean isSubquery();

	String getTableSql(IDatabaseDialect dialect);

	String getTableJoinSql(IDatabaseDialect dialect);
}
