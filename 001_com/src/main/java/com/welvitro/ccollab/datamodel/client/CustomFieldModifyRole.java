/*
 * Lists who may change another participant's custom field, each role carrying a numeric form value
 * and a display label. Form input maps back to a role through fromHtmlName or
 * getModifyRoleByValue. isAllowToModify then checks the current participant's role and user
 * against the target user.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.Arrays;

public enum CustomFieldModifyRole {
    ANY(1,"Any Participant"),
    ASSIGNED(2,"Assigned Participant"),
    AUTHOR(3,"Author"),
    MODERATOR(4,"Moderator"),
    AUTHOR_MODERATOR(5,"Author or Moderator"),
    AUTHOR_ASSIGNED(6,"Author or Assigned Participant"),
    MODERATOR_ASSIGNED(7,"Moderator or Assigned Participant");
    
    public static final String USER_HAVE_NO_PERMISSION_TO_MODIFY = "You do not have permission to modify another participant's custom field";
    
    private int htmlValue;
    private String htmlName;

    CustomFieldModifyRole(int htmlValue, String htmlName) {
        this.htmlValue = htmlValue;
        this.htmlName = htmlName;
    }

    /**
     * Matches the display label case-insensitively; an unknown label or null falls back to ANY,
     * which always permits.
     */
    public static CustomFieldModifyRole fromHtmlName(String value) {
        return Arrays.stream(CustomFieldModifyRole.values())
                .filter(item -> item.htmlName.equalsIgnoreCase(value)).findFirst().orElse(ANY);
    }

    /**
     * Unlike fromHtmlName, this returns null for an unmatched value such as 0 or 8, so callers
     * must handle null.
     */
    public static CustomFieldModifyRole getModifyRoleByValue(int value) {
        for(final CustomFieldModifyRole itemEnum : CustomFieldModifyRole.values()) {
            if(itemEnum.getValue() == value) {
                return itemEnum;
            }
        }
        return null;
    }

    public int getValue() {
        return htmlValue;
    }
    
    public String getHtmlValue() {
        return String.valueOf(htmlValue);
    }

    public String getHtmlName() {
        return htmlName;
    }
    
    /**
     * A null participant or target always denies. ASSIGNED grants only when the participant's own
     * user is the target, and combined roles grant if either part holds. So AUTHOR_ASSIGNED lets
     * an author change anyone's field, but a participant who is only a moderator can change only
     * their own.
     */
    public boolean isAllowToModify(IReviewParticipant currentParticipant, IUser targetUser) {
        if (currentParticipant == null) {
            return false;
        }
        if (targetUser == null) {
            return false;
        }
        

        switch (this) {
            case ANY:
                return true;
            case ASSIGNED:
                return targetUser.equals(currentParticipant.getUser());
            case AUTHOR:
                return currentParticipant.getRole().isAuthor();
            case MODERATOR:
                return currentParticipant.getRole().isModerator();
            case AUTHOR_MODERATOR:
                return currentParticipant.getRole().isModerator() || currentParticipant.getRole().isAuthor();
            case AUTHOR_ASSIGNED:
                return currentParticipant.getRole().isAuthor() || targetUser.equals(currentParticipant.getUser());
            case MODERATOR_ASSIGNED:
                return currentParticipant.getRole().isModerator() || targetUser.equals(currentParticipant.getUser());
            // Not reached by the current constants, since each one has its own case.
            default:
                return true;
        }
        
    }
    
}
