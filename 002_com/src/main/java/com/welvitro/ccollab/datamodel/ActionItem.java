package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.ActionItemType;
import com.welvitro.util.CompareUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * A Notification whose severity holds the sort order of its ActionItemType.
 */
public class ActionItem extends Notification {
    public static final ActionItem[] EMPTY_ARRAY = new ActionItem[0];

    private Todo todo;

    /**
     * Converts the sort order(user_action_required) of action item to action item type
     *
     * @param sortOrder
     * @return  The ActionItemType corresponding to the provided sortOrder. If the sortOrder does not represent a normal action item type, returns ActionItemType.UNRECOGNIZED
     */
    public static ActionItemType getItemTypeFromSortOrder(int sortOrder) {
        // The first type with a matching sort order wins, so each type needs a distinct sort
        // order.
        for (ActionItemType type : ActionItemType.values()) {
            if (type.getSortOrder() == sortOrder)
                return type;
        }
        return ActionItemType.UNRECOGNIZED;
    }

    ActionItem(Engine engine, NotificationData data) {
        super(engine, data);
    }

    public Todo getTodo() {
        return todo;
    }

    public ActionItemType getItemType() {
        return getItemTypeFromSortOrder(getSeverity());
    }

    public String getNextActionText() {
        return getNextActionText(getItemType(), getEngine());
    }

    /**
     * Order is higher review priority first, then item type in reverse, then review, then id.
     * Mixed with a plain Notification, the Notification ordering applies.
     */
    @Override
    public int compareTo(Notification x) {
        if (!(x instanceof ActionItem))
            return super.compareTo(x);

        ActionItem n = (ActionItem) x;
        Review us = getReview();
        Review them = n.getReview();

        // treat 'null' reviews as priority 0
        long longUs = us == null ? 0 : us.getPriority();
        long longThem = them == null ? 0 : them.getPriority();

        // longUs > longThem  -> us first
        int cmp = CompareUtils.compareLongs(longThem, longUs);

        // then by item type
        if (cmp == 0)
            cmp = n.getItemType().compareTo(getItemType());

        // if those are the same, sort by review
        if (cmp == 0)
            cmp = CompareUtils.compareObjects(us, them);

        // else sort by id
        if (cmp == 0)
            cmp = CompareUtils.compareObjects(getId(), n.getId());

        return cmp;
    }

    /**
     * The URL is computed while the title is still null. The title is rebuilt only when there is a
     * review, e.g. "(No action required) <next action>: <review text>". Without a review the given
     * title is kept.
     */
    public static ActionItem create(Engine manager, User user, Review review, String title, ActionItemType type, Todo todo) {
        NotificationData data = new NotificationData();
        data.initialize( //
                null, //
                user, //
                review, //
                title, //
                null, // see below
                "", // "" so we can call computeUrl below
                type.getSortOrder(), // user action sort order
                null //
        );
        String relativeUrl = data.computeUrl(manager, false);
        ActionItem action = new ActionItem(manager, data);
        action.setRelativeUrl(relativeUrl);
        action.todo = todo;
        if (review != null) {
            data.title =
                    (type.isUserActionRequired() ? "" : "(No action required) ")
                            + getNextActionText(type, manager) + ": " + review.getDisplayText(true);

            // if deadline day, show date different
            if (review.deadlineLooming()) {
                // Otherwise textHtml stays the "" set above.
                data.textHtml = review.getDisplayText(true, true);
            }
        }

        return action;
    }

    private static String getNextActionText(ActionItemType type, Engine engine) {
        return type.getNextActionText(engine.getSystemGlobals().getDefectLabelSingular(), engine.getSystemGlobals().getDefectsLabelPlural());
    }

    /**
     * Compares content, not id, so two unsaved items with equal fields are equivalent. Relative
     * URL and text are not compared, and null gives false.
     */
    public boolean isEquivalentTo(ActionItem actionItem) {
        return actionItem != null &&
                getSeverity() == actionItem.getSeverity() &&
                ObjectUtils.equals(getCreator(), actionItem.getCreator()) &&
                ObjectUtils.equals(getReview(), actionItem.getReview()) &&
                ObjectUtils.equals(getTitle(), actionItem.getTitle()) &&
                ObjectUtils.equals(getUser(), actionItem.getUser()) &&
                ObjectUtils.equals(getTodo(), actionItem.getTodo());
    }
}
