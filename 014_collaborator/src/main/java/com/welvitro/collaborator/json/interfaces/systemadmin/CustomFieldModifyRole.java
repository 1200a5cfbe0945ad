/*
 * Holds ANY, three single roles and three pairings of author, moderator and assigned;
 * CustomFieldSettings holds one of these.
 */
package com.welvitro.collaborator.json.interfaces.systemadmin;

public enum CustomFieldModifyRole {
    ANY,
    ASSIGNED,
    AUTHOR,
    MODERATOR,
    AUTHOR_MODERATOR,
    AUTHOR_ASSIGNED,
    MODERATOR_ASSIGNED
}
