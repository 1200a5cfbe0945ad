/*
 * Plain mutable bean implementing ReviewInfo, and through it BaseReview and HasReviewId. Each
 * field is reached only through its paired getter and setter, with no checks, copies or defaults.
 * A new instance has every field null until set. Lists and Dates are stored by reference, so
 * changing a list or Date after passing it to a setter also changes what the getter returns.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.review.ReviewPhase;
import com.welvitro.collaborator.json.interfaces.review.request.AccessPolicy;
import com.welvitro.collaborator.json.interfaces.review.request.CustomField;

import java.util.Date;
import java.util.List;

public class ReviewInfoImpl implements ReviewInfo {

    /**
     * java.util.Date is mutable, and the getter hands out the same instance that was set.
     */
    private Date creationDate;

    private Date lastActivity;

    private ReviewPhase reviewPhase;

    private String displayText;

    private String title;

    /**
     * The group is held only as a guid string here, while ReviewGeneralInfo exposes a full
     * GroupDescription.
     */
    private String groupGuid;

    /**
     * The template is identified both by this name and by templateId. The two are stored
     * separately, and nothing in this class keeps them consistent.
     */
    private String templateName;

    private Date deadline;

    private AccessPolicy accessPolicy;

    /**
     * Four custom field lists split by scope: review level, internal, participant and checklist
     * item. Setting one leaves the other three untouched.
     */
    private List<CustomField> customFields;

    private List<CustomField> internalCustomFields;

    private List<CustomField> participantCustomFields;

    private List<CustomField> checklistItemCustomFields;

    /**
     * Boxed Integer ids stay null until set, so unboxing them to int before they are set throws
     * NullPointerException.
     */
    private Integer reviewId;

    private Integer templateId;

    /**
     * Only runs Object's constructor, so every field starts as null.
     */
    public ReviewInfoImpl() {
        super();
    }

    @Override
    public Date getCreationDate() {
        return this.creationDate;
    }

    @Override
    public void setCreationDate(Date date) {
        this.creationDate = date;
    }

    @Override
    public Date getLastActivity() {
        return this.lastActivity;
    }

    @Override
    public void setLastActivity(Date date) {
        this.lastActivity = date;
    }

    @Override
    public ReviewPhase getReviewPhase() {
        return this.reviewPhase;
    }

    @Override
    public void setReviewPhase(ReviewPhase phase) {
        this.reviewPhase = phase;
    }

    @Override
    public String getDisplayText() {
        return this.displayText;
    }

    @Override
    public void setDisplayText(String text) {
        this.displayText = text;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public void setTitle(String value) {
        this.title = value;
    }

    @Override
    public String getGroupGuid() {
        return this.groupGuid;
    }

    @Override
    public void setGroupGuid(String guid) {
        this.groupGuid = guid;
    }

    @Override
    public String getTemplateName() {
        return this.templateName;
    }

    @Override
    public void setTemplateName(String name) {
        this.templateName = name;
    }

    @Override
    public Date getDeadline() {
        return this.deadline;
    }

    @Override
    public void setDeadline(Date value) {
        this.deadline = value;
    }

    @Override
    public AccessPolicy getAccessPolicy() {
        return this.accessPolicy;
    }

    @Override
    public void setAccessPolicy(AccessPolicy policy) {
        this.accessPolicy = policy;
    }

    @Override
    public List<CustomField> getCustomFields() {
        return this.customFields;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later edits to that list show through
     * getCustomFields.
     */
    @Override
    public void setCustomFields(List<CustomField> fields) {
        this.customFields = fields;
    }

    @Override
    public List<CustomField> getInternalCustomFields() {
        return this.internalCustomFields;
    }

    @Override
    public void setInternalCustomFields(List<CustomField> fields) {
        this.internalCustomFields = fields;
    }

    @Override
    public List<CustomField> getParticipantCustomFields() {
        return this.participantCustomFields;
    }

    @Override
    public void setParticipantCustomFields(List<CustomField> fields) {
        this.participantCustomFields = fields;
    }

    @Override
    public List<CustomField> getChecklistItemCustomFields() {
        return this.checklistItemCustomFields;
    }

    @Override
    public void setChecklistItemCustomFields(List<CustomField> fields) {
        this.checklistItemCustomFields = fields;
    }

    @Override
    public Integer getReviewId() {
        return this.reviewId;
    }

    @Override
    public void setReviewId(Integer id) {
        this.reviewId = id;
    }

    @Override
    public Integer getTemplateId() {
        return this.templateId;
    }

    @Override
    public void setTemplateId(Integer id) {
        this.templateId = id;
    }
}
