package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

/**
 * Persistent fields of an Assignment. A userId or poolGroupId of 0 means that side is unset.
 */
public class AssignmentData extends DataObjectBase<Assignment, AssignmentData> {
    /** Key group for the alternative foreign key on the user/group pair */
    public static final String ASSIGNMENT_KEY_GROUP = "assignmentKey";

    /**
     * userId and poolGroupId share one alternative foreign key group; both validators below
     * register it.
     */
    private static final String[] ASSIGNMENT_KEYS = {"userId", "poolGroupId"};

    /** Maps to the review key. */
    public Integer reviewId = 0;

    /** The assigned user. */
    public Integer userId = 0;

    /** assignment role */
    public Integer roleId = 0;

    // codes
    public Character actionCode = AssignmentState.NEW.toCharacter();

    /**
     * New assignments start unsigned and in state NEW.
     */
    public Character signatureStatus = SignatureStatus.UNSIGNED.getCharCode();

    public Integer poolGroupId = 0;

    /** Whether this assignment is subscribed */
    public Character isSubscribed = Engine.CHAR_N;

    @Override
    public void getValidators(Map<String, DataValidator> vmap) {
        // The superclass validators go in first, so entries put below replace any with the same
        // key.
        super.getValidators(vmap);
        vmap.put(Fields.ROLE_ID, Validators.ROLE_ID);
        vmap.put(Fields.REVIEW_ID, Validators.REVIEW_ID);
        vmap.put(Fields.USER_ID, Validators.USER_ID);
        vmap.put(Fields.POOL_GROUP_ID, Validators.POOL_GROUP_ID);
        vmap.put(Fields.IS_SUBSCRIBED, Validators.IS_SUBSCRIBED);
    }

    /**
     * Initializes an assignment data object
     * @param review the assignment's review
     * @param user the assigned user or null if it's a pool group assignment
     * @param poolGroup the assigned pool group or null if it's a user assignment
     * @param role the role to be performed by the assigned user
     * @param isSubscribed whether the assignment is subscribed
     */
    public void initialize(Review review, User user, GroupDescription poolGroup, Role role, boolean isSubscribed) {
        this.reviewId = review.getId();
        // A null user or pool group leaves that id at 0. Role and review must be non-null.
        if (user != null) this.userId = user.getId();
        if (poolGroup != null) this.poolGroupId = poolGroup.getId();
        this.roleId = role.getId();
        this.isSubscribed = isSubscribed ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    public static class Fields {
        public static final String ROLE_ID = "roleId";
        public static final String REVIEW_ID = "reviewId";
        public static final String USER_ID = "userId";
        public static final String POOL_GROUP_ID = "poolGroupId";
        public static final String IS_SUBSCRIBED = "isSubscribed";
    }

    private static class Lengths {
        static final int ROLE_ID_MIN = 0;
        /**
         * Role ids are limited to 0 through 99999.
         */
        static final int ROLE_ID_MAX = 99999;

        static final int IS_SUBSCRIBED_FIX = 1;
    }

    public static class Validators {
        public static final DataValidator ROLE_ID = new DataValidator(Lengths.ROLE_ID_MIN, Lengths.ROLE_ID_MAX)
                .setForeignKey(RoleData.class, false);
        public static final DataValidator REVIEW_ID = DataValidator.getIndexedId().setForeignKey(ReviewData.class, false);
        public static final DataValidator USER_ID = DataValidator.getIndexedId().setForeignKey(UserData.class, true).setAlternativeForeignKey(ASSIGNMENT_KEY_GROUP, ASSIGNMENT_KEYS);
        public static final DataValidator POOL_GROUP_ID = DataValidator.getIndexedId().setForeignKey(GroupDescriptionData.class, true).setAlternativeForeignKey(ASSIGNMENT_KEY_GROUP, ASSIGNMENT_KEYS).setSince(726);
        /**
         * Fixed width of one, holding the Y or N character.
         */
        public static final DataValidator IS_SUBSCRIBED = new DataValidator(Lengths.IS_SUBSCRIBED_FIX, Lengths.IS_SUBSCRIBED_FIX).setSince(849);
    }
}
