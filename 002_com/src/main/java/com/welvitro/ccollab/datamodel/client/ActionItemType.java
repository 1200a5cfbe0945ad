/*
 * Lists the kinds of action item a review can produce, each carrying a sort order, whether the
 * user must act, a next-action text and whether the review has reached an end state. Each constant
 * overrides accept to call its own method on IActionItemTypeVisitor, so code that branches on the
 * type implements that interface instead of switching. Callers pass their singular and plural
 * defect labels to getNextActionText. Two constants build the text from those labels, and the rest
 * return the text fixed at construction.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.convert.ConvertDefault;

public enum ActionItemType implements Comparable<ActionItemType>
{

    /**
     * End states use the (sortOrder, text, terminalReview) constructor, so requiresUserAction is
     * false for them.
     */
    REVIEW_COMPLETE(5, "Review completed", true) {
        @Override
        public <T> T accept(IActionItemTypeVisitor<T> visitor) {
            return visitor.visitComplete();
        }
    },
    REVIEW_CANCELED(6, "Review cancelled", true) {
        @Override
        public <T> T accept(IActionItemTypeVisitor<T> visitor) {
            return visitor.visitCanceled();
        }
    },
    REVIEW_REJECTED(7, "Review rejected", true) {
        @Override
        public <T> T accept(IActionItemTypeVisitor<T> visitor) {
            return visitor.visitRejected();
        }
    },
    /**
     * Waiting states pass terminalReview false to the same constructor, so they are neither
     * terminal nor need the user to act.
     */
    REVIEW_WAITING_FOR_COMMENT(10, "Waiting for comments", false) {
        @Override
        public <T> T accept(IActionItemTypeVisitor<T> visitor) {
            return visitor.visitWaitingForComment();
        }
    },
    /**
     * Built with the (sortOrder, requiresUserAction) constructor, so no text is stored and the
     * text comes from the override below. For example, the singular label "defect" gives "Waiting
     * for defect rework".
     */
    REVIEW_WAITING_FOR_REWORK(11, false) {
        @Override
        public <T> T accept(IActionItemTypeVisitor<T> visitor) {
            return visitor.visitWaitingForRework();
        }

        @Override
        public String getNextActionText(String defectLabelSingular, String defectsLabelPlural) {
            return "Waiting for " + defectLabelSingular + " rework";
        }
    },
    REVIEW_WAITING_FOR_REVIEWERS(12, "Waiting for other reviewers", false) {
        @Override
        public <T> T accept(IActionItemTypeVisitor<T> visitor) {
            return visitor.visitWaitingForReviewers();
        }
    },
    /**
     * The (sortOrder, requiresUserAction, text) constructor leaves terminalReview false; here the
     * user must act.
     */
    REVIEW_NEEDS_COMMIT(50, true, "Commit files") {
        @Override
        public <T> T accept(IActionItemTypeVisitor<T> visitor) {
            return visitor.visitNeedsCommit();
        }
    },
    REVIEW_IN_PLANNING(100, true, "Finish creating") {
        @Override
        public <T> T accept(IActionItemTypeVisitor<T> visitor) {
            return visitor.visitInPlanning();
        }
    },
    REVIEW_ANNOTATING_REQUEST(200, "Waiting for annotation", false) {
        @Override
        public <T> T accept(IActionItemTypeVisitor<T> visitor) {
            return visitor.visitAnnotatingRequest();
        }
    },
    REVIEW_ANNOTATING_RESPOND(201, true, "Annotate Review") {
        @Override
        public <T> T accept(IActionItemTypeVisitor<T> visitor) {
            return visitor.visitAnnotatingRespond();
        }
    },
    REVIEW_POOL_REQUEST(210, "Waiting for review pool participants", false) {
        @Override
        public <T> T accept(IActionItemTypeVisitor<T> visitor) {
            return visitor.visitReviewPoolRequest();
        }
    },
    REVIEW_POOL_RESPOND(211, true, "Invited to participate") {
        @Override
        public <T> T accept(IActionItemTypeVisitor<T> visitor) {
            return visitor.visitReviewPoolRespond();
        }
    },
    /**
     * No stored text; the override uses the plural label, so "defects" gives "Rework defects".
     */
    REVIEW_IN_REWORK(700, true) {
        @Override
        public <T> T accept(IActionItemTypeVisitor<T> visitor) {
            return visitor.visitInRework();
        }

        @Override
        public String getNextActionText(String defectLabelSingular, String defectsLabelPlural) {
            return "Rework " + defectsLabelPlural;
        }
    },
    REVIEW_IN_PROGRESS_RESPOND(800, true, "Respond to comments") {
        @Override
        public <T> T accept(IActionItemTypeVisitor<T> visitor) {
            return visitor.visitInProgressRespond();
        }
    },
    REVIEW_IN_PROGRESS_ATTACK(801, true, "Perform") {
        @Override
        public <T> T accept(IActionItemTypeVisitor<T> visitor) {
            return visitor.visitInProgressAttack();
        }
    },
    USER_NOT_CONFIGURED(950, true, "Fix configuration") {
        @Override
        public <T> T accept(IActionItemTypeVisitor<T> visitor) {
            return visitor.visitUserNotConfigured();
        }
    },
    REVIEW_NEEDS_SIGNATURE(1000, true, "Sign Review") {
        @Override
        public <T> T accept(IActionItemTypeVisitor<T> visitor) {
            return visitor.visitNeedsSignature();
        }
    },
    REVIEW_WAITING_SIGNATURES(1001, "Waiting for Signatures", false) {
        @Override
        public <T> T accept(IActionItemTypeVisitor<T> visitor) {
            return visitor.visitWaitingForSignature();
        }
    },

    /**
     * Marked as the convert default. The (sortOrder, text) constructor gives it requiresUserAction
     * false and terminalReview false, and Integer.MAX_VALUE puts it after every other constant by
     * sort order.
     */
    @ConvertDefault
    UNRECOGNIZED(Integer.MAX_VALUE, "Unrecognized Item Type") {
        @Override
        public <T> T accept(IActionItemTypeVisitor<T> visitor) {
            return visitor.visitUnrecognized();
        }
    };

    private final int sortOrder;
    private final boolean requiresUserAction;
    private final String nextActionText;
    private final boolean terminalReview;

    /**
     * Each overload forwards to the four-argument constructor, and any flag it does not take is
     * false. The text is null only when no text argument is given.
     */
    private ActionItemType(int sortOrder, boolean requiresUserAction, String nextActionText) {
        this(sortOrder, requiresUserAction, nextActionText, false);
    }

    private ActionItemType(int sortOrder, String nextActionText, boolean terminalReview) {
        this(sortOrder, false, nextActionText, terminalReview);
    }

    private ActionItemType(int sortOrder, boolean requiresUserAction) {
        this(sortOrder, requiresUserAction, null);
    }

    private ActionItemType(int sortOrder, String nextActionText) {
        this(sortOrder, false, nextActionText);
    }



    private ActionItemType(int sortOrder, boolean requiresUserAction, String nextActionText, boolean terminalReview)
    {
        this.sortOrder = sortOrder;
        this.requiresUserAction = requiresUserAction;
        this.nextActionText = nextActionText;
        this.terminalReview = terminalReview;
    }

    /**
     * Sort orders run from 5 up to Integer.MAX_VALUE and rise in declaration order. Sorting by
     * this value therefore gives the same order as the enum's compareTo.
     */
    public int getSortOrder()
    {
        return this.sortOrder;
    }

    /**
     *
     * @return <code>true</code> if the type of item requires the user to take action. <code>false</code> if the item is informational only.
     */
    public boolean isUserActionRequired()
    {
        return this.requiresUserAction;
    }

    /**
     * Ignores both labels. Only REVIEW_WAITING_FOR_REWORK and REVIEW_IN_REWORK override this to
     * use them.
     */
    public String getNextActionText(String defectLabelSingular, String defectsLabelPlural)
    {
        return this.nextActionText;
    }

    public boolean isTerminalReview() {
        return this.terminalReview;
    }

    /**
     * Every constant implements this by calling exactly one visitor method and returning its
     * result unchanged.
     */
    public abstract <T> T accept(IActionItemTypeVisitor<T> visitor);

    /**
     * Has one method per constant. Adding a constant means adding a method here and updating every
     * implementation.
     */
    public static interface IActionItemTypeVisitor<T>
    {
        T visitComplete();

        T visitCanceled();

        T visitRejected();

        T visitWaitingForComment();

        T visitWaitingForRework();

        T visitWaitingForReviewers();

        T visitNeedsCommit();

        T visitNeedsSignature();

        T visitWaitingForSignature();

        T visitInPlanning();

        T visitAnnotatingRequest();

        T visitAnnotatingRespond();

        T visitReviewPoolRequest();

        T visitReviewPoolRespond();

        T visitInRework();

        T visitInProgressRespond();

        T visitInProgressAttack();

        T visitUserNotConfigured();

        T visitUnrecognized();

    }

    /**
     * Gives the sort order and the user-action flag, not the constant name; for example,
     * REVIEW_COMPLETE prints "ItemType:5:false". Use name() when the constant name is needed.
     */
    public String toString()
    {
        return "ItemType:" + this.sortOrder + ":" + this.requiresUserAction;
    }

}
