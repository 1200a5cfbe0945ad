/*
 * Holds a role's stored fields, sets their defaults in the constructor, supplies per-field
 * validators and fills most fields at once through initialize. Role reads and writes these public
 * fields directly. Defect privileges are stored as the enum's char code, and completingReviews
 * holds 'C' (required), 'F' (allowed) or 'N'.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class RoleData extends DataObjectBase<Role, RoleData> {
    public String template;
    public String systemName;
    public String displayName;
    public String description;
    public Integer minRequiredInReview;
    public Integer maxAllowedInReview;
    public Character completingReviews;
    public Character ownDefectPrivileges;
    public Character otherDefectPrivileges;
    public Character forcedToReadComments;
    public Character allowedToModifyReviewData;
    public Character redactCommentPrivileges;

    public RoleData() {
        template = "";
        systemName = "";
        displayName = "";
        description = "";
        minRequiredInReview = 0;
        maxAllowedInReview = 99;
        // '?' matches neither 'F' nor 'C', so until this is set Role reports the role as neither
        // allowed nor required to finish reviews.
        completingReviews = '?';

        ownDefectPrivileges = Role.DefectPrivilege.DELETE.getCode();
        otherDefectPrivileges = Role.DefectPrivilege.DELETE.getCode();
        forcedToReadComments = Engine.CHAR_N;
        allowedToModifyReviewData = Engine.CHAR_Y;
        // 'S' maps to SELF. Role turns any code missing from RedactPrivilege's map into NONE.
        redactCommentPrivileges = Role.RedactPrivilege.SELF.getCode();
    }

    @Override
    public void getValidators(Map<String, DataValidator> validators) {
        // The superclass validators are added first, and then these entries are keyed by field
        // name.
        super.getValidators(validators);
        validators.put("template", new DataValidator(2, 255, true));
        validators.put("systemName", new DataValidator(2, 32));
        validators.put("displayName", new DataValidator(0, 32));
        validators.put("description", new DataValidator(0, 255));
        validators.put("minRequiredInReview", new DataValidator(0, 999));
        validators.put("maxAllowedInReview", new DataValidator(0, 999));
        validators.put("ownDefectPrivileges", new DataValidator(1, 1).setSince(42));
        validators.put("otherDefectPrivileges", new DataValidator(1, 1).setSince(42));
        validators.put("redactCommentPrivileges", Role.REDACT_COMMENT_PRIVILEGES_VALIDATOR);
    }

    public void initialize(String template, String systemName, String description, int minRequired, int maxAllowed,
                            boolean finishesReviews, boolean requiredToFinish, Role.DefectPrivilege ownDefectPrivilege, Role.DefectPrivilege otherDefectPrivilege, boolean forcedToReadComments, boolean allowedToModifyReviewData) {
        this.template = template;
        this.systemName = systemName;
        // The display name starts equal to systemName, so Role.isEnabled, which needs a non-empty
        // display name, is true whenever systemName is non-empty.
        this.displayName = systemName;
        // A null description keeps the current value, which is "" on a freshly built object.
        if (description != null) {
            this.description = description;
        }
        this.minRequiredInReview = minRequired;
        this.maxAllowedInReview = maxAllowed;
        this.otherDefectPrivileges = otherDefectPrivilege.getCode();
        this.ownDefectPrivileges = ownDefectPrivilege.getCode();

        // requiredToFinish only counts when finishesReviews is true. For example, (false, true)
        // stores 'N', while Role.setCompletingReviews would store 'C'.
        if (finishesReviews) {
            completingReviews = requiredToFinish ? 'C' : 'F';
        } else {
            completingReviews = 'N';
        }
        this.forcedToReadComments = forcedToReadComments ? Engine.CHAR_Y : Engine.CHAR_N;
        this.allowedToModifyReviewData = allowedToModifyReviewData ? Engine.CHAR_Y : Engine.CHAR_N;
    }


}
