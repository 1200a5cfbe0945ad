package com.welvitro.ccollab.datamodel;

import com.welvitro.util.SmartBearUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Subclasses fill actionItems in initializeActionItems. getActionItems then trims and annotates
 * the list.
 */
abstract class BaseActionItemsManager implements IActionItemsManager {

    protected final User user;

    protected final Engine engine;

    protected final boolean checkConvos;

    /**
     * Must be non-null before addActionItem is called; this class never creates it.
     */
    protected List<ActionItem> actionItems;

    BaseActionItemsManager(User user) {
        this(user, true);
    }

    BaseActionItemsManager(User user, boolean checkConvos) {
        this.user = user;
        // The user must be non-null, since the constructor dereferences it.
        this.engine = user.getEngine();
        this.checkConvos = checkConvos;
    }

    protected abstract void initializeActionItems();

    @Override
    public List<ActionItem> getActionItems() {
        initializeActionItems();

        // Dedupe goes first because it loses order; sort comes next, so cropping keeps the lowest
        // review ids, and role texts are fetched only for the items kept.
        removeDuplicatesActionItems();

        sortActionItems();

        cropActionItems();

        initializeActionItemsRoles();

        return actionItems;
    }

    private void initializeActionItemsRoles() {

        // If there are no action items, there nothing to be done
        if (SmartBearUtils.isEmpty(actionItems)) return;

        int maxResults = User.MAX_RESULTS;
        List<Integer> reviewsIds = getReviewsIdsFromActionItems();
        Integer userId = user.getId();
        Map<String, String> rolesTexts = getRolesTextsMap(maxResults, reviewsIds, userId);

        // If the roles texts map is empty, we do not need to process more
        if (rolesTexts == null || rolesTexts.size() == 0) return;

        for (ActionItem actionItem : actionItems) {
            Review review = actionItem.getReview();

            // If the review is null, go to the next iteration
            if (review == null) continue;

            Integer reviewId = review.getId();
            // The review id and user id are joined with no separator; for example, review 12 and
            // user 3 give "123". Lookups hit only if the map uses the same form.
            String mapKey = reviewId.toString() + userId.toString();
            String roleTextValue = rolesTexts.get(mapKey);
            // A review with no entry gets a null role text.
            actionItem.setRoleText(roleTextValue);
        }
    }

    void addActionItem(ActionItem actionItem) {
        // If the action item is null, go out.
        if (actionItem == null) return;

        // If the review is null, we do not care
        Review review = actionItem.getReview();
        if (review == null) return;

        // If the user does not have access to the content, go out
        if (!review.canAccessContent(user)) return;

        actionItems.add(actionItem);
    }

    void removeDuplicatesActionItems() {
        // If there are no action items, there nothing to be done
        if (SmartBearUtils.isEmpty(actionItems)) return;

        Iterator<ActionItem> actionItemIterator = actionItems.iterator();
        HashMap<Integer, ActionItem> actionItemHashMap = new HashMap<Integer, ActionItem>();

        while (actionItemIterator.hasNext()) {
            ActionItem actionItem = actionItemIterator.next();
            if (actionItem == null) continue;

            Review review = actionItem.getReview();
            if (review == null) continue;

            Integer reviewId = review.getId();
            // One item per review. A later item for the same review replaces an earlier one, and
            // items that are null or have no review are dropped.
            actionItemHashMap.put(reviewId, actionItem);
        }

        // HashMap order is arbitrary, so sorting must follow.
        actionItems = new ArrayList<ActionItem>(actionItemHashMap.values());
    }

    void sortActionItems() {
        // If there are no action items, there nothing to be done
        if (SmartBearUtils.isEmpty(actionItems)) return;

        Collections.sort(actionItems, new Comparator<ActionItem>() {
            @Override
            public int compare(ActionItem lhs, ActionItem rhs) {

                // If both are null, they are the same object
                if (lhs == null && rhs == null) return 0;

                // If the left hand object is null, it should be first
                if (lhs == null) return -1;

                // If the right hand object is null, it should be first
                if (rhs == null) return 1;

                // Review is assumed non-null; dedupe has already removed items without one.
                Review lhsReview = lhs.getReview();
                Integer lhsReviewId = lhsReview.getId();

                Review rhsReview = rhs.getReview();
                Integer rhsReviewId = rhsReview.getId();

                return lhsReviewId.compareTo(rhsReviewId);
            }
        });
    }

    private void cropActionItems() {
        // If there are no action items, there nothing to be done
        if (SmartBearUtils.isEmpty(actionItems)) return;

        int actionItemsCount = actionItems.size();
        int maxResults = User.MAX_RESULTS;

        if (actionItemsCount > maxResults) {
            // subList returns a view backed by the previous list.
            actionItems = actionItems.subList(0, maxResults);
        }
    }

    private List<Integer> getReviewsIdsFromActionItems() {
        // If there are no action items, there nothing to be done
        if (SmartBearUtils.isEmpty(actionItems)) return Collections.emptyList();

        int actionItemsCount = actionItems.size();
        List<Integer> reviewsIds = new ArrayList<Integer>(actionItemsCount);

        for (ActionItem actionItem : actionItems) {
            Review review = actionItem.getReview();
            if (review == null) continue;

            Integer reviewId = review.getId();
            reviewsIds.add(reviewId);
        }

        return reviewsIds;
    }

    private Map<String, String> getRolesTextsMap(int maxResults, List<Integer> reviewsIds, Integer userId) {
        Map<String, String> rolesTextsMap = new HashMap<String, String>();

        if (SmartBearUtils.isEmpty(reviewsIds)) return rolesTextsMap;

        int reviewsIdsCount = reviewsIds.size();

        // Together these compute the ceiling of count / max. IEEEremainder can be negative but is
        // zero only when the division is exact. With a max of 100, 250 ids give 3 batches (100,
        // 100, 50) and 300 give 3.
        Double remainder = Math.IEEEremainder(reviewsIdsCount, maxResults);
        int quotient = reviewsIdsCount / maxResults;
        Double zero = 0.0d;
        if (!remainder.equals(zero)) {
            quotient++;
        }

        int currentPosition = 0;

        for (int i = 0; i < quotient; i++) {
            int length;
            // Every batch is full except the last, which takes whatever remains.
            if (currentPosition + maxResults < reviewsIdsCount) {
                length = maxResults;
            } else {
                length = reviewsIdsCount - currentPosition;
            }

            List<Integer> subReviewsIds = reviewsIds.subList(currentPosition, currentPosition + length);
            currentPosition += length;
            Map<String, String> subRolesTextsMap = engine.getRoleTextFromAssignmentForReviews(maxResults, subReviewsIds, userId);
            rolesTextsMap.putAll(subRolesTextsMap);
        }

        return rolesTextsMap;
    }
}
