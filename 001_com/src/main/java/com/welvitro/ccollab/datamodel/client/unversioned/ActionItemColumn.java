/*
 * Lists the columns of an action-item table. Each column has a display title, a flag saying
 * whether it is shown by default, and a flag saying whether the user may hide it. The static
 * helpers filter the constants with streams and return their titles in declaration order.
 * getColumnByTitle maps a title back to its constant.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum ActionItemColumn {
    /**
     * REVIEW is a default column but cannot be hidden, so getDefaultColumns includes it while
     * neither configurable list does.
     */
    REVIEW("Review", true, false),
    PROGRESS("Progress", true, true),
    AUTHOR("Author", true, true),
    ROLE("My Role", true, true),
    CREATION_DATE("Creation Date", false, true),
    PHASE("Phase", false, true),
    DEADLINE("Deadline", false, true),
    LAST_ACTIVITY("Last Activity", false, true),
    GROUP("Group", false, true);

    private final String title;
    private final boolean isDefault;
    private final boolean canBeHidden;

    ActionItemColumn(final String title, final boolean isDefault, final boolean canBeHidden) {
        this.title = title;
        this.isDefault = isDefault;
        this.canBeHidden = canBeHidden;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isCanBeHidden() {
        return canBeHidden;
    }

    public static List<String> getConfigurableColumns() {
        return Stream.of(ActionItemColumn.values())
                .filter(ActionItemColumn::isCanBeHidden)
                .map(ActionItemColumn::getTitle)
                .collect(Collectors.toList());
    }

    public static List<String> getDefaultColumns() {
        return Stream.of(ActionItemColumn.values())
                .filter(ActionItemColumn::isDefault)
                .map(ActionItemColumn::getTitle)
                .collect(Collectors.toList());
    }

    /**
     * Requires both flags, so it returns only the titles of PROGRESS, AUTHOR and ROLE ("My Role"),
     * the three constants that are default and hideable.
     */
    public static List<String> getDefaultConfigurableColumns() {
        return Stream.of(ActionItemColumn.values())
                .filter(ActionItemColumn::isDefault)
                .filter(ActionItemColumn::isCanBeHidden)
                .map(ActionItemColumn::getTitle)
                .collect(Collectors.toList());
    }

    /**
     * The match is exact and case-sensitive: "My Role" gives ROLE, but "Role" gives null. A null
     * title also gives null, because equals(null) is false for every title.
     */
    public static ActionItemColumn getColumnByTitle(final String title) {
        return Stream.of(ActionItemColumn.values())
                .filter(actionItemColumn -> actionItemColumn.getTitle().equals(title))
                .findFirst()
                .orElse(null);
    }
}
