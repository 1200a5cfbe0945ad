/*
 * Report column for one field of the user table: the field name is the column's token, and the SQL
 * puts user_ before it under the user table's alias.
 */
package com.welvitro.ccollab.dynreport.impl.user;

import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.IDataColumn;

import org.apache.commons.lang.WordUtils;

/**
 * A field of the user table of the user reports; its token is the field's name.
 */
public class DbColumnUser extends AbstractDbColumn {
    private final String field;
    private final IDataColumn dataColumn;

    /**
     * The title is the field name with its first letter capitalized, so "login" is titled "Login".
     */
    public DbColumnUser(String field) {
        this(field, WordUtils.capitalize(field));
    }

    public DbColumnUser(String field, String title) {
        this(field, new DataColumn(title));
    }

    public DbColumnUser(String field, IDataColumn dataColumn) {
        super(field, UserDbColumnSingletons.GROUP_USER, DbTableBaseUser.SINGLETON);
        this.field = field;
        this.dataColumn = dataColumn;
    }

    @Override
    public IDataColumn getDataColumn() {
        return dataColumn;
    }

    @Override
    public String getFieldSql(IDatabaseDialect dialect) {
        // For field login on a table aliased usr this gives usr.user_login.
        return getTable().getAlias() + ".user_" + field;
    }
}
