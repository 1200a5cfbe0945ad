package com.welvitro.ccollab.datamodel;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.collections.UnmodifiableFastFactory;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A review role belonging to a template. Its kind (moderator, author, reviewer, observer) comes
 * only from its id modulo 4, so ids past 4 keep the kind of the base id with the same remainder.
 */
public class Role extends EngineObjectBase<Role, RoleData> implements IDropDownItem {
    private static final Log LOG = LogFactory.getLog(Role.class);

    public static final Role[] EMPTY_ARRAY = {};

    public static final int TOTAL_NUMBER_OF_ROLES = 4;
    public static final int OBSERVER_ID = 4;
    public static final int MODERATOR_ID = 1;
    public static final int AUTHOR_ID = 2;
    public static final int REVIEWER_ID = 3;

    /**
     * 4 % 4 is 0, so an observer id leaves remainder 0. For example, 8 is an observer and 5 is a
     * moderator.
     */
    public static final int MODED_OBSERVER_ID = OBSERVER_ID % 4;

    public static final int MODED_MODERATOR_ID = MODERATOR_ID % 4;
    public static final int MODED_AUTHOR_ID = AUTHOR_ID % 4;
    public static final int MODED_REVIEWER_ID = REVIEWER_ID % 4;

    public Role(Engine engine, RoleData data) {
        super(engine, data);
    }

    public String toString() {
        return "[role:" + getId() + ":" + getSystemName() + "]";
    }

    /**
     * Roles are grouped by template string first, then by id within a template.
     */
    public int compareTo(Role r) {
        // sort at multiple levels: template, then role
        int cmp = getTemplate().compareTo(r.getTemplate());
        if (cmp == 0) {
            cmp = getId().compareTo(r.getId());
        }
        return cmp;
    }

    /** Returns true if this role is the author's */
    public boolean isAuthor() {
        return isAuthor(getId().intValue());
    }

    /**
     * For example, ids 2, 6 and 10 all count as author. A negative id such as -2 leaves -2 in Java
     * and does not match.
     */
    static boolean isAuthor(int id) {
        return id % 4 == AUTHOR_ID % 4;
    }

    /** Returns true if this role is a reviewer's role */
    public boolean isReviewer() {
        return isReviewer(getId().intValue());
    }

    static boolean isReviewer(int id) {
        return id % 4 == REVIEWER_ID % 4;
    }

    /** Returns true if this role is an observer's role. */
    public boolean isObserver() {
        return isObserver(getId().intValue());
    }

    static boolean isObserver(int id) {
        // The id > 0 check is needed because 0 % 4 and -4 % 4 are also 0; without it, id 0 or
        // negative multiples of 4 would count as observer.
        return id > 0 && id % 4 == OBSERVER_ID % 4;
    }

    /** Returns true if this role is a moderator's role */
    public boolean isModerator() {
        return isModerator(getId().intValue());
    }

    static boolean isModerator(int id) {
        return id % 4 == MODERATOR_ID % 4;
    }


    /**
     * True when the user is in the Author's role and not responsible for completing reviews.
     */
    public boolean isPassiveAuthor() {
        return isAuthor() && !isRequiredToFinishReviews();
    }


    /**
     * Returns the first matching role in list order, or null for an empty list or no match. The
     * same holds for the other find methods.
     */
    public static Role findAuthor(List<Role> roles) {
        for (Role r : roles) {
            if (r.isAuthor()) {
                return r;
            }
        }
        return null;
    }


    public static Role findReviewer(List<Role> roles) {
        for (Role r : roles) {
            if (r.isReviewer()) {
                return r;
            }
        }
        return null;
    }

    public static Role findModerator(List<Role> roles) {

        for (Role r : roles) {
            if (r.isModerator()) {
                return r;
            }
        }
        return null;
    }

    public static Role findObserver(List<Role> roles) {
        for (Role r : roles) {
            if (r.isObserver()) {
                return r;
            }
        }
        return null;
    }


    public String getTemplate() {
        return data.template;
    }

    public String getSystemName() {
        return data.systemName;
    }

    public String getDisplayName() {
        return data.displayName;
    }

    /**
     * A null name is ignored and the old value kept. An empty name is accepted, which disables the
     * role.
     */
    public void setDisplayName(String name) {
        if (name != null) {
            data.displayName = name;
        }
    }

    public boolean isEnabled() {
        // A role counts as enabled exactly when its display name is non-empty; disable() clears
        // it.
        return getDisplayName().length() > 0;
    }

    public String getDescription() {
        return data.description;
    }

    public void setDescription(String desc) {
        if (desc != null) {
            data.description = desc;
        }
    }

    public int getMinimumRequiredInReview() {
        return data.minRequiredInReview;
    }

    public void setMinimumRequiredInReview(int x) {
        data.minRequiredInReview = x;
    }

    public int getMaximumAllowedInReview() {
        return data.maxAllowedInReview;
    }

    public void setMaximumAllowedInReview(int x) {
        data.maxAllowedInReview = x;
    }

    public boolean isAllowedToCreateDefects() {
        // Always true; the matching setter discards its argument.
        return true; // It doesn't matter what we set it to.
    }

    public void setAllowedToCreateDefects(boolean x) {
    }

    public DefectPrivilege getOwnDefectPrivileges() {
        // fromCode uses a plain map lookup, so an unrecognised stored code yields null here. This
        // differs from RedactPrivilege, which falls back to NONE.
        return DefectPrivilege.fromCode(data.ownDefectPrivileges);

    }

    public void setRedactPrivileges(RedactPrivilege privilege) {
        data.redactCommentPrivileges = privilege.getCode();
    }

    public RedactPrivilege getRedactPrivileges() {
        return RedactPrivilege.fromCode(data.redactCommentPrivileges);

    }

    public void setOwnDefectPrivileges(DefectPrivilege privilege) {
        data.ownDefectPrivileges = privilege.getCode();
    }

    public DefectPrivilege getOtherDefectPrivileges() {
        return DefectPrivilege.fromCode(data.otherDefectPrivileges);

    }

    public void setOtherDefectPrivileges(DefectPrivilege privilege) {
        data.otherDefectPrivileges = privilege.getCode();
    }


    public boolean isAllowedToFinishReviews() {
        // 'C' means required, which implies allowed, and 'F' means allowed only. Any other code,
        // including the '?' default, means neither.
        return data.completingReviews == 'F' || data.completingReviews == 'C';
    }

    public void setAllowedToFinishReviews(boolean x) {
        // The current "required" flag is kept, and required overrides allowed. So calling this
        // with false on a 'C' role leaves it at 'C'; clear "required" first.
        setCompletingReviews(x, isRequiredToFinishReviews());
    }

    public boolean isRequiredToFinishReviews() {
        return data.completingReviews == 'C';
    }

    public void setRequiredToFinishReviews(boolean x) {
        setCompletingReviews(isAllowedToFinishReviews(), x);
    }

    private void setCompletingReviews(boolean allowedToFinish, boolean requiredToFinish) {
        if (requiredToFinish) {
            // Doesn't matter what "allowed to finish" is, it must be true
            data.completingReviews = 'C';
        } else if (allowedToFinish) {
            // Not required, because we got this far. So just merely allowed.
            data.completingReviews = 'F';
        } else {
            // Neither allowed nor required
            data.completingReviews = Engine.CHAR_N;
        }
    }


    /**
     * Determines whether users who possesses this role are forced to read all comments
     *
     * @return true if non-read comments block the completion of reviews
     */
    public boolean forcedToReadAllComments() {
        // Only an exact Y counts; any other stored value reads as false.
        return Engine.CHAR_Y.equals(data.forcedToReadComments);
    }

    /**
     * Sets the behavior of workflow engine with regards to blocking statuses on reading all comments
     *
     * @param forcedToReadAllComments true if non-read comments should block
     */
    public void setForcedToReadAllComments(boolean forcedToReadAllComments) {
        data.forcedToReadComments = forcedToReadAllComments ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    /**
     * Determines whether users who possesses this role are allowed to add, modify, or delete comments
     * and defects from already closed or locked reviews.
     *
     * @return true if users should be allowed these privileges
     */
    public boolean isAllowedToModifyReviews() {
        return Engine.CHAR_Y.equals(data.allowedToModifyReviewData);
    }


    /**
     * Sets the behavior of workflow engine with regards to allowing users to edit closed or locked reviews.
     *
     * @param allowed true if (some) users should be allowed this access
     */
    public void setAllowedToModifyReviews(boolean allowed) {
        data.allowedToModifyReviewData = allowed ? Engine.CHAR_Y : Engine.CHAR_N;
    }


    /**
     * Blanking the display name is what makes isEnabled() return false.
     */
    public void disable() {
        setDisplayName("");
        setDescription("");
    }

    public String getValue() {
        // The id in decimal is the drop-down value.
        return Integer.toString(getId());
    }

    public String getHelpText() {
        return getDescription();
    }

    /**
     * DefectPrivileges specify how the user can edit defects in the system.
     */
    public static enum DefectPrivilege implements IDropDownItem {
        /** You can neither modify nor delete defects */
        NONE("None", "Cannot fix, edit, or delete defects", false, false, 'N'),

        /** You may fix and edit defects, but not delete them */
        MODIFY("Fix and Edit", "Fix and Edit defects", true, false, 'M'),

        /** You may fix, edit or delete defects */
        DELETE("Fix, Edit, and Delete", "Fix, edit, and delete defects", true, true, 'D');

        private final String displayName;
        private final String helpText;
        private final boolean modify;
        private final boolean delete;
        private final char code;
        /**
         * Declared after the constants, so values() is fully populated when this map is built; the
         * map cannot be modified afterwards.
         */
        private static final Map<Character, DefectPrivilege> privilegeByCode = initializeDefectPrivilegesByCodeMap();

        private DefectPrivilege(String displayName, String helpText, boolean modify, boolean delete, char code) {
            this.displayName = displayName;
            this.helpText = helpText;
            this.modify = modify;
            this.delete = delete;
            this.code = code;
        }

        public String getValue() {
            return Character.toString(code);
        }

        public char getCode() {
            return code;
        }

        public static DefectPrivilege fromCode(char code) {
            return privilegeByCode.get(code);
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getHelpText() {
            return helpText;
        }

        public boolean canModifyDefect() {
            return modify;
        }

        public boolean canDeleteDefect() {
            return delete;
        }

        private static Map<Character, DefectPrivilege> initializeDefectPrivilegesByCodeMap() {
            final Map<Character, DefectPrivilege> result = new HashMap<>();
            for (DefectPrivilege privilege : DefectPrivilege.values()) {
                result.put(privilege.getCode(), privilege);
            }
            return UnmodifiableFastFactory.unmodifiableMap(result);
        }

    }


    /**
     * RedactPrivileges specify whether the user has the ability to Redact comments
     */
    public static enum RedactPrivilege implements IDropDownItem {
        NONE("None", "Cannot redact any comments", 'N', false, false),
        SELF("Own", "Can redact their own comments", 'S', true, false),
        OTHERS("Others", "Can redact others' comments", 'O', false, true),
        ALL("All", "Can redact any comment", 'A', true, true);

        private final String displayName;
        private final String helpText;
        private final char code;

        private final boolean redactOwn;
        private final boolean redactOthers;
        private static final ImmutableMap<Character, RedactPrivilege> fromCodeMap;

        static {
            // uniqueIndex throws if two constants share a code, so each code must stay distinct.
            fromCodeMap = Maps.uniqueIndex(EnumSet.allOf(RedactPrivilege.class), new Function<RedactPrivilege, Character>() {
                @Override
                public Character apply(RedactPrivilege from) {
                    return from.getCode();
                }
            });
        }

        /**
         * Unrecognised codes are logged and treated as NONE, the most restrictive level, instead
         * of failing.
         */
        public static RedactPrivilege fromCode(final Character code) {
            final RedactPrivilege result = fromCodeMap.get(code);
            if (result != null) {
                return result;
            }
            LOG.info("Using NONE for unrecognized RedactPrivilege: " + code);
            return NONE;
        }

        /**
         * @param redactOwn    True if this level allows you to redact your own comments
         * @param redactOthers True if this level allows you to redact others' comments
         */
        RedactPrivilege(String displayName, String helpText, char code, boolean redactOwn, boolean redactOthers) {
            this.displayName = displayName;
            this.helpText = helpText;
            this.code = code;
            this.redactOwn = redactOwn;
            this.redactOthers = redactOthers;
        }

        public char getCode() {
            return code;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getHelpText() {
            return helpText;
        }

        public String getValue() {
            return Character.toString(code);
        }

        /**
         * Returns null when the redaction is permitted, otherwise a user-facing reason. Ownership
         * is decided by equals() between the comment's creator and the user.
         */
        public String whyDenyRedact(final User user, final Comment comment) {
            final boolean isOwnRedaction = comment.getCreator().equals(user);
            if (isOwnRedaction) {
                return (redactOwn) ? null : "Cannot redact your own comments";
            }

            return redactOthers ? null : "Cannot redact others' comments";
        }
    }

    /**
     * A single-character column. RoleData registers this same instance for
     * redactCommentPrivileges.
     */
    public static final DataValidator REDACT_COMMENT_PRIVILEGES_VALIDATOR = new DataValidator(1, 1).setSince(603);

}
