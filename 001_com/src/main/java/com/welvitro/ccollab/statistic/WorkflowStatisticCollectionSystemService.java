/*
 * Turns a completed review into statistic events: one summary event for the review, per-type
 * custom field events for each field category, and one event per attached checklist. Each method
 * fetches the shared system from StatisticCollectionSystemProvider and returns early when that
 * system is disabled. Each method also catches its own exceptions and logs them at debug level, so
 * a failing helper does not stop the summary event and the caller never sees a failure.
 */
package com.welvitro.ccollab.statistic;

import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.ChecklistItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.ReviewTemplateChecklists;
import com.welvitro.ccollab.datamodel.customfields.CustomFieldCategory;
import com.welvitro.statistic.IStatisticCollectionSystem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class WorkflowStatisticCollectionSystemService {
    private static final Log log = LogFactory.getLog(WorkflowStatisticCollectionSystemService.class);

    /**
     * The review's template is dereferenced at once; a null template throws, the exception is
     * caught below, and no event is sent.
     */
    public static void registerReviewCompletedEvent(Review review) {
        try {
            IStatisticCollectionSystem statisticCollectionSystem = StatisticCollectionSystemProvider.getDefaultStatisticCollectionSystem();
            if (!statisticCollectionSystem.isEnabled())
                return;

            ReviewCompletedEvent reviewCompletedEvent = new ReviewCompletedEvent();

            ReviewTemplate template = review.getTemplate();

            // The same list both sets the summary count and feeds the per-type events, so the two
            // always agree.
            List<MetaDataDescription> reviewFieldDescriptions = template.getReviewFieldDescriptions(true);
            reviewCompletedEvent.setReviewCustomFieldsCount(reviewFieldDescriptions.size());
            registerCustomFieldUsageEvents(reviewFieldDescriptions, CustomFieldCategory.REVIEW);

            List<MetaDataDescription> participantFieldDescriptions = template.getParticipantFieldDescriptions(true);
            reviewCompletedEvent.setParticipantCustomFiledsCount(participantFieldDescriptions.size());
            registerCustomFieldUsageEvents(participantFieldDescriptions, CustomFieldCategory.PARTICIPANT);

            List<MetaDataDescription> defectFieldDescriptions = template.getDefectFieldDescriptions(true);
            reviewCompletedEvent.setDefectCustomFieldCount(defectFieldDescriptions.size());
            registerCustomFieldUsageEvents(defectFieldDescriptions, CustomFieldCategory.DEFECT);

            // Checklist events go out before the summary event, which is registered last, once all
            // role counts are known.
            reviewCompletedEvent.setChecklistUsed(CollectionUtils.isNotEmpty(review.getChecklists()));
            registerChecklistUsageEvent(review);

            reviewCompletedEvent.setJiraIntegrationUsed(StringUtils.isNotEmpty(review.getJiraIssueId()));

            int authorsCount = 0;
            int reviewersCount = 0;
            int observersCount = 0;
            int moderatorsCount = 0;
            List<Assignment> assignments = review.getUserAssignments();
            // The four tests are independent ifs, not else-if, so an assignment counts toward
            // every role it reports; an empty list leaves all four counts at 0.
            for (Assignment assignment : assignments) {
                if (assignment.getRole().isAuthor())
                    ++authorsCount;
                if (assignment.getRole().isReviewer())
                    ++reviewersCount;
                if (assignment.getRole().isObserver())
                    ++observersCount;
                if (assignment.getRole().isModerator())
                    ++moderatorsCount;
            }
            reviewCompletedEvent.setAuthorsCount(authorsCount);
            reviewCompletedEvent.setReviewersCount(reviewersCount);
            reviewCompletedEvent.setObserversCount(observersCount);
            reviewCompletedEvent.setModeratorsCount(moderatorsCount);

            statisticCollectionSystem.registerEvent(reviewCompletedEvent);
        } catch (Exception ex) {
            log.debug(ex.getMessage(), ex);
        }
    }

    /**
     * Groups the descriptions by type and registers one event per type; for example, types A, A, B
     * give two events with counts 2 and 1. An empty list registers nothing, and events go out in
     * HashMap iteration order, which is unspecified.
     */
    private static void registerCustomFieldUsageEvents(List<MetaDataDescription> customFiledDescriptions, CustomFieldCategory category) {
        try {
            IStatisticCollectionSystem statisticCollectionSystem = StatisticCollectionSystemProvider.getDefaultStatisticCollectionSystem();
            if (!statisticCollectionSystem.isEnabled())
                return;

            // One event per field type, counting the fields of that type
            Map<MetaDataDescription.Type, CustomFieldUsageEvent> events = new HashMap<>();
            for (MetaDataDescription customFieldDescription : customFiledDescriptions) {
                MetaDataDescription.Type type = customFieldDescription.getType();
                // A missing key means this type has not yet been seen in this call, so a new event
                // is created with count 0 before it is incremented.
                CustomFieldUsageEvent event = events.get(type);

                if (event == null) {
                    event = new CustomFieldUsageEvent();
                    event.setCategory(category);
                    event.setType(type);
                    events.put(type, event);
                }

                ++event.count;
            }

            for (CustomFieldUsageEvent event : events.values()) {
                statisticCollectionSystem.registerEvent(event);
            }
        } catch (Exception ex) {
            log.debug(ex.getMessage(), ex);
        }
    }

    /**
     * Sends one event per checklist: the item count comes from the review's Engine, and the
     * mandatory flag comes from the template-checklist link found by template id and checklist id.
     * A null or empty checklist list sends nothing.
     */
    private static void registerChecklistUsageEvent(Review review) {
        try {
            IStatisticCollectionSystem statisticCollectionSystem = StatisticCollectionSystemProvider.getDefaultStatisticCollectionSystem();
            if (!statisticCollectionSystem.isEnabled())
                return;

            List<Checklist> checklists = review.getChecklists();
            if (CollectionUtils.isEmpty(checklists))
                return;

            Engine engine = review.getEngine();
            // forEach stops at the first exception, so a failing lookup for one checklist skips it
            // and every later checklist, while events already registered stay sent.
            checklists.forEach((checklist) -> {
                List<ChecklistItem> checklistItems = engine.getItemsForChecklist(checklist);
                ReviewTemplateChecklists reviewTemplateChecklists = engine.reviewTemplateChecklistsFind(review.getTemplate().getId(), checklist.getId());

                ChecklistUsageEvent event = new ChecklistUsageEvent();
                event.setChecklistItemsCount(checklistItems.size());
                event.setMandatory(reviewTemplateChecklists.isChecklistMandatory());

                statisticCollectionSystem.registerEvent(event);
            });

        } catch (Exception ex) {
            log.debug(ex.getMessage(), ex);
        }
    }
}
