package com.welvitro.ccollab.dynreport.impl.user;

import com.welvitro.ccollab.datamodel.GroupAncestry;
import com.welvitro.ccollab.datamodel.GroupGroups;
import com.welvitro.ccollab.datamodel.GroupUsers;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.dynreport.impl.AbstractDbFilterGroupHierarchy;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;

/**
 * Filter to use when you want to match certain users by group.
 */
public class DbFilterUserByGroupHierarchy extends AbstractDbFilterGroupHierarchy {

    public DbFilterUserByGroupHierarchy() {
        super("User", "Group");
    }

    @Override
    protected String getGroupIdSql(IDatabaseDialect dialect) {
        // Every variant filters on the column from getUserIdCol, so an override there retargets
        // all three queries.
        String userIdCol = getUserIdCol(dialect);

        DialectTable groupUsers = new DialectTable(dialect, GroupUsers.class);
        // The selected group ID is written into the SQL as a dialect integer constant, not bound
        // as a parameter.
        String groupId = dialect.getIntegerConstant(getSelectedGroupId());
        // users that are direct members of the selected group
        return userIdCol + " IN ("
                + "SELECT " + groupUsers.getField("userId") + " FROM " + groupUsers
                + " WHERE " + groupUsers.getField("groupId") + "=" + groupId
                + ")";
    }

    @Override
    protected String getChildrenSql(IDatabaseDialect dialect) {
        String userIdCol = getUserIdCol(dialect);

        DialectTable groupUsers = new DialectTable(dialect, GroupUsers.class);
        DialectTable groupGroup = new DialectTable(dialect, GroupGroups.class);

        String groupId = dialect.getIntegerConstant(getSelectedGroupId());
        // users that are members of the selected group or of one of its direct child groups
        return userIdCol + " IN ("
                + "SELECT DISTINCT " + groupUsers.getField("userId") + " FROM " + groupUsers
                + " WHERE " + groupUsers.getField("groupId") + "=" + groupId
                + " OR " + groupUsers.getField("groupId") + " IN ("
                + "SELECT " + groupGroup.getField("childId") + " FROM " + groupGroup + " WHERE " + groupGroup.getField("parentId") + "=" + groupId
                + ")"
                + ")";
    }

    @Override
    protected String getDescendantsSql(IDatabaseDialect dialect) {
        String userIdCol = getUserIdCol(dialect);

        DialectTable groupAncestry = new DialectTable(dialect, GroupAncestry.class);
        DialectTable groupUsers = new DialectTable(dialect, GroupUsers.class);

        String groupId = dialect.getIntegerConstant(getSelectedGroupId());

        // users that are members of any group listed as a descendant of the selected group
        return userIdCol + " IN ( "
                + "SELECT DISTINCT " + groupUsers.getField("userId")
                + " FROM " + groupAncestry
                + " INNER JOIN " + groupUsers + " ON ("+ groupUsers.getField("groupId")+"="+groupAncestry.getField("descendantId")+")"
                + " WHERE " + groupAncestry.getField("ancestorId") +"="+ groupId
                + ")";
    }

    /**
     * Override this if you need to join the group filter to a different column.
     *
     * @param dialect the SQL dialect to use
     * @return the aliased user id column to filter on
     */
    protected String getUserIdCol(IDatabaseDialect dialect) {
        DialectTable userTable = new DialectTable(dialect, User.class);
        // Uses the base user table's alias, so the result only resolves in queries that join
        // DbTableBaseUser under that alias.
        userTable.setAlias(DbTableBaseUser.SINGLETON.getAlias());
        return userTable.getFieldWithAlias("id");
    }
}
