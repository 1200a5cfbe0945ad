/*
 * Holds one entry from a changelist: the item it touches and a change-type string of
 * comma-separated tokens. getFileStatus parses that string through ChangeType.instanceOf and
 * reduces the result to a single file status. isFile filters out folders and tree objects, so only
 * file-level entries are kept.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

import com.welvitro.ccollab.datamodel.remotesystem.domain.FileStatus;

import java.util.ArrayList;
import java.util.List;

public class AzureGitChange {
    private AzureGitItem item;
    private String changeType;

    public AzureGitChange() {
    }

    public AzureGitItem getItem() {
        return item;
    }

    public void setItem(AzureGitItem item) {
        this.item = item;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    /**
     * The changeType string must be set before this runs. Tokens are split on a comma followed by
     * a space, and any token that instanceOf does not know is dropped rather than rejected.
     */
    private List<ChangeType> getChangeTypes() {
        String[] changes = changeType.split(", ");
        List<ChangeType> changeTypes = new ArrayList<>();

        for (int i = 0; i < changes.length; i++) {
            ChangeType change = ChangeType.instanceOf(changes[i]);
            if (change != null)
                changeTypes.add(change);
        }

        return changeTypes;
    }

    /**
     * Checks follow a fixed priority: add, then delete, then edit or merge. For example, "edit,
     * rename" parses to [EDIT, ADD], which gives ADDED because ADD is tested first. A string with
     * only unmatched tokens such as "lock" gives null.
     */
    public FileStatus getFileStatus() {
        List<ChangeType> changeTypes = getChangeTypes();

        if (changeTypes.contains(ChangeType.ADD) || changeTypes.contains(ChangeType.RENAME)) {
            return FileStatus.ADDED;
        }
        if (changeTypes.contains(ChangeType.DELETE)) {
            return FileStatus.REMOVED;
        } else if (changeTypes.contains(ChangeType.EDIT) || changeTypes.contains(ChangeType.MERGE)) {
            return FileStatus.MODIFIED;
        }

        return null;
    }

    public boolean isFile() {
        // Both tests are needed, because an entry counts as a file only when the folder flag is
        // false and the object type is not TREE. The item must be set.
        return !getItem().getIsFolder() && !AzureGitItem.VersionControlChangeType.TREE.equals(getItem().getGitObjectType());
    }

    public enum ChangeType {ADD, ALL, BRANCH, DELETE, EDIT, ENCODING, LOCK, MERGE, NONE, PROPERTY, RENAME, ROLLBACK, SOURCE_RENAME, TARET_RENAME, UNDELETE;

        /**
         * Matching is exact and case-sensitive. The token "rename" maps to ADD, not RENAME.
         * Unknown tokens give null, which getChangeTypes then skips.
         */
        public static ChangeType instanceOf(String change) {
            switch (change) {
                case "add":
                case "rename":
                    return ADD;
                case "all":
                    return ALL;
                case "branch":
                    return BRANCH;
                case "delete":
                    return DELETE;
                case "edit":
                    return EDIT;
                case "encoding":
                    return ENCODING;
                case "lock":
                    return LOCK;
                case "merge":
                    return MERGE;
                case "none":
                    return NONE;
                case "property":
                    return PROPERTY;
                case "rollback":
                    return ROLLBACK;
                case "sourceRename":
                    return SOURCE_RENAME;
                case "targetRename":
                    return TARET_RENAME;
                case "undelete":
                    return UNDELETE;
                default:
                    return null;
            }
        }

    }

}
