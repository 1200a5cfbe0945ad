/*
 * Holds a review template's stored settings as public fields with defaults, plus a table of string
 * keys for those fields. Most flags are Engine's Y/N characters rather than booleans. initialize
 * checks the name before storing the name and description.
 */
package com.welvitro.ccollab.datamodel;

import org.apache.commons.lang.StringUtils;

public class ReviewTemplateData extends DataObjectBase<ReviewTemplate, ReviewTemplateData>
{
    /**
     * Each constant other than ID is spelled exactly like a field declared in this class, so a key
     * such as "isRSLEnabled" matches the field isRSLEnabled.
     */
    public static class Fields
    {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String REVIEW_REJECT_REASON = "rejReason";
        public static final String ACTIVE = "active";
        public static final String IS_DEFAULT = "isDefault";
        public static final String ROLE_ID = "roleId";
        public static final String IS_REMOTE_SYSTEM_LINKS_ENABLED = "isRSLEnabled";
        public static final String IS_COMMENTS_DURING_REWORK = "isCommentsDuringRework";
        public static final String IS_COMMENTS_AFTER_DEADLINE = "isCommentsAfterDeadline";
    }

    /**
     * Null, empty and whitespace-only names are rejected with DataModelException before any
     * assignment, so a failed call leaves both fields unchanged; the description is stored as
     * given, null included.
     */
    public void initialize( String templateName, String description )
    {
        if ( StringUtils.isBlank( templateName ) )
        {
            throw new DataModelException( "Review templates must have a name." );
        }
        name = templateName;
        this.description = description;
    }

    public String name = "";
    public String description = "";
    /**
     * New templates get Y for every flag except isDefault, which starts as N.
     */
    public Character rejReason = Engine.CHAR_Y;
    public Character isDefault = Engine.CHAR_N;
    /**
     * The default 1 is the same number as Role.MODERATOR_ID.
     */
    public Integer roleId = 1;
    public Character isRSLEnabled = Engine.CHAR_Y;
    public Character isCommentsDuringRework = Engine.CHAR_Y;
    public Character isCommentsAfterDeadline = Engine.CHAR_Y;

    public Character active = Engine.CHAR_Y;
}
