package com.welvitro.ccollab.datamodel;

/**
 * Helper class for managing the different types of action items. This is used mainly for listing out
 * the complete header text.
 */
public enum ActionItemType implements Comparable<ActionItemType> {

    /***********************************
     * enum values, listed in order of
     * their sort order numbers.
     **********************************/
    REVIEW_COMPLETE                 (   5,  false, "Review completed" ),
    REVIEW_CANCELED                 (   6,  false, "Review canceled" ),
    REVIEW_WAITING_FOR_COMMENT      (  10,  false, "Waiting for comments" ),
    /**
     * Text is null because this constant builds it from the singular label, e.g. "defect" gives
     * "Waiting for defect rework".
     */
    REVIEW_WAITING_FOR_REWORK       (  11,  false, null ) {
        @Override
        public String getNextActionText( String defectLabelSingular, String defectsLabelPlural )
        {
            return "Waiting for " + defectLabelSingular + " rework";
        }
    },
    REVIEW_WAITING_FOR_REVIEWERS    (  12,  false, "Waiting for other reviewers" ),
    REVIEW_NEEDS_COMMIT             (  50,   true, "Commit files" ),
    REVIEW_IN_PLANNING              ( 100,   true, "Finish creating" ),
    /**
     * Built from the plural label, e.g. "defects" gives "Rework defects".
     */
    REVIEW_IN_REWORK                ( 700,   true, null ) {
        @Override
        public String getNextActionText( String defectLabelSingular, String defectsLabelPlural )
        {
            return "Rework " + defectsLabelPlural;
        }
    },
    REVIEW_IN_PROGRESS_RESPOND      ( 800,  true, "Respond to comments" ),
    REVIEW_IN_PROGRESS_ATTACK       ( 801,  true, "Perform" ),
    USER_NOT_CONFIGURED             ( 950,  true, "Fix configuration" ),
    /**
     * MAX_VALUE keeps this type last in sort order. Sort orders must stay unique and constants
     * must stay in ascending order, because ActionItem sorts by declaration order and recovers
     * types by sort order.
     */
    UNRECOGNIZED                    (Integer.MAX_VALUE, false, "Unrecognized Item Type");

    /**
     * Internal sort order
     */
    private final int sortOrder;

    /**
     * Whether or not this item requires the user to actually take some action
     */
    private final boolean requiresUserAction;

    /**
     * Fixed text for the next action. It is null for the types whose text is
     * built from the current defect labels.
     */
    private final String nextActionText;

    /**
     * Internal constructor.
     * @param sortOrder the item order
     * @param requiresUserAction whether the user needs to take action
     * @param nextActionText text of the action item
     */
    ActionItemType( int sortOrder, boolean requiresUserAction, String nextActionText )
    {
        this.sortOrder = sortOrder;
        this.requiresUserAction = requiresUserAction;
        this.nextActionText = nextActionText;
    }

    /**
     * Retrieve the integral sort order number.
     * @return numeric sort order
     */
    public int getSortOrder() {
        return this.sortOrder;
    }


    /**
     * Determine whether or not this action item requires the recipient to
     * take some action.
     *
     * @return true if the user needs to take some action, false otherwise.
     */
    public boolean isUserActionRequired() {
        return this.requiresUserAction;
    }


    /**
     * Returns the text for taking a next action based on this type of action item.
     * @param defectLabelSingular singular defect label
     * @param defectsLabelPlural plural defect label
     * @return next action text
     */
    public String getNextActionText( String defectLabelSingular, String defectsLabelPlural ) {
        // Returns the fixed text. Constants with null text override this method.
        return this.nextActionText;
    }

    /**
     * @see Object#toString
     */
    @Override
    public String toString() {
        // The constant's name is not included, e.g. REVIEW_IN_PLANNING prints "ItemType:100:true".
        return "ItemType:" + this.sortOrder + ":" + this.requiresUserAction;
    }
}
