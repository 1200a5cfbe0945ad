/*
 * Summarizes one completed review as a "Review Completed" event: the number of review,
 * participant, defect and checklist custom fields, whether checklists and a JIRA issue are
 * attached, and how many assignments hold each role. The service builds it through the setters and
 * then registers it. Each annotated getter pairs one field with one label constant, and fields
 * left unset report 0 or false.
 */
package com.welvitro.ccollab.statistic;

import com.welvitro.statistic.StatisticCollectionSystemEventProperty;

public class ReviewCompletedEvent extends CollaboratorEvent {
    private static final String EVENT_NAME = "Review Completed";

    /**
     * Each label is passed to exactly one getter's annotation below.
     */
    private static final String REVIEW_CUSTOM_FIELDS_COUNT_NAME = "Number of Review Custom Fields";
    private static final String PARTICIPANT_CUSTOM_FIELDS_COUNT_NAME = "Number of Participant Custom Fields";
    private static final String DEFECT_CUSTOM_FIELDS_COUNT_NAME = "Number of Defect Custom Fields";
    private static final String CHECKLIST_CUSTOM_FIELDS_COUNT_NAME = "Number of Checklist Custom Fields";
    private static final String IS_CHECKLIST_USED_NAME = "Checklists";
    private static final String IS_JIRA_INTEGRATION_USED_NAME = "JIRA Integration";

    private static final String AUTHORS_COUNT_NAME = "Number of Authors";
    private static final String REVIEWERS_COUNT_NAME = "Number of Reviewers";
    private static final String OBSERVERS_COUNT_NAME = "Number of Observers";
    private static final String MODERATORS_COUNT_NAME = "Number of Moderators";

    /**
     * Each custom field count is the size of the template's description list for that category;
     * for example, a template with three defect fields gives defectCustomFieldCount 3.
     */
    private int reviewCustomFieldsCount;
    private int participantCustomFiledsCount;
    private int defectCustomFieldCount;
    private int checklistCustomFiledsCount;
    /**
     * True when the review has at least one checklist and false for a null or empty list, because
     * the service tests it with CollectionUtils.isNotEmpty.
     */
    private boolean isChecklistUsed;
    /**
     * True when the review's JIRA issue id is neither null nor empty, as tested with
     * StringUtils.isNotEmpty.
     */
    private boolean isJiraIntegrationUsed;

    /**
     * Role counts tally assignments. An assignment whose role is both author and moderator adds 1
     * to each count, so the four counts can sum to more than the number of assignments.
     */
    private int authorsCount;
    private int reviewersCount;
    private int observersCount;
    private int moderatorsCount;

    @Override
    public String getName() {
        return EVENT_NAME;
    }

    @StatisticCollectionSystemEventProperty(name = REVIEW_CUSTOM_FIELDS_COUNT_NAME)
    public int getReviewCustomFieldsCount() {
        return reviewCustomFieldsCount;
    }

    public void setReviewCustomFieldsCount(int reviewCustomFieldsCount) {
        this.reviewCustomFieldsCount = reviewCustomFieldsCount;
    }

    @StatisticCollectionSystemEventProperty(name = PARTICIPANT_CUSTOM_FIELDS_COUNT_NAME)
    public int getParticipantCustomFiledsCount() {
        return participantCustomFiledsCount;
    }

    public void setParticipantCustomFiledsCount(int participantCustomFiledsCount) {
        this.participantCustomFiledsCount = participantCustomFiledsCount;
    }

    @StatisticCollectionSystemEventProperty(name = DEFECT_CUSTOM_FIELDS_COUNT_NAME)
    public int getDefectCustomFieldCount() {
        return defectCustomFieldCount;
    }

    public void setDefectCustomFieldCount(int defectCustomFieldCount) {
        this.defectCustomFieldCount = defectCustomFieldCount;
    }

    @StatisticCollectionSystemEventProperty(name = CHECKLIST_CUSTOM_FIELDS_COUNT_NAME)
    public int getChecklistCustomFiledsCount() {
        return checklistCustomFiledsCount;
    }

    /**
     * Stores the value that getChecklistCustomFiledsCount reads back.
     */
    public void setCheckilstCustomFiledsCount(int checkilstCustomFiledsCount) {
        this.checklistCustomFiledsCount = checkilstCustomFiledsCount;
    }

    @StatisticCollectionSystemEventProperty(name = IS_CHECKLIST_USED_NAME)
    public boolean isChecklistUsed() {
        return isChecklistUsed;
    }

    public void setChecklistUsed(boolean checklistUsed) {
        isChecklistUsed = checklistUsed;
    }

    @StatisticCollectionSystemEventProperty(name = IS_JIRA_INTEGRATION_USED_NAME)
    public boolean isJiraIntegrationUsed() {
        return isJiraIntegrationUsed;
    }

    public void setJiraIntegrationUsed(boolean jiraIntegrationUsed) {
        isJiraIntegrationUsed = jiraIntegrationUsed;
    }

    @StatisticCollectionSystemEventProperty(name = AUTHORS_COUNT_NAME)
    public int getAuthorsCount() {
        return authorsCount;
    }

    public void setAuthorsCount(int authorsCount) {
        this.authorsCount = authorsCount;
    }

    @StatisticCollectionSystemEventProperty(name = REVIEWERS_COUNT_NAME)
    public int getReviewersCount() {
        return reviewersCount;
    }

    public void setReviewersCount(int reviewersCount) {
        this.reviewersCount = reviewersCount;
    }

    @StatisticCollectionSystemEventProperty(name = OBSERVERS_COUNT_NAME)
    public int getObserversCount() {
        return observersCount;
    }

    public void setObserversCount(int observersCount) {
        this.observersCount = observersCount;
    }

    @StatisticCollectionSystemEventProperty(name = MODERATORS_COUNT_NAME)
    public int getModeratorsCount() {
        return moderatorsCount;
    }

    public void setModeratorsCount(int moderatorsCount) {
        this.moderatorsCount = moderatorsCount;
    }
}
