/*
 * Describes a review role as a flat record of public fields. The constructor fills in defaults,
 * and getValidators adds length and range limits on top of the base class rules. initialize turns
 * typed arguments into the stored form: each boolean becomes a Y/N character, each defect
 * privilege becomes its code, and two booleans combine into one completion code.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class RoleData extends DataObjectBase<Role, RoleData> {

    public String template;
    public String systemName;
    public String displayName;
    public String description;
    /**
     * The validators limit minRequiredInReview, minNumberToFinishReview and maxAllowedInReview to
     * the range 0 to 999.
     */
    public Integer minRequiredInReview;
    public Integer minNumberToFinishReview;

    /**
     * initialize writes 'C', 'F' or 'N' here, while the constructor's default is '?', which
     * initialize never produces.
     */
    public Character completingReviews;
    public Character ownDefectPrivileges;
    public Character otherDefectPrivileges;
    /**
     * Unlike the other fields, this one takes a shared validator from Role instead of building its
     * own.
     */
    public Character redactCommentPrivileges;

    public Character forcedToReadComments;

    public Character allowedToModifyReviewData;
    public Character allowedToModifyChecklist;
    public Character allowedToModifyParticipants;

    public Integer maxAllowedInReview;

    public Character requiredElectronicSignature;

    @Override
    public void getValidators(Map<String, DataValidator> fieldValidators) {
        super.getValidators(fieldValidators);
        fieldValidators.put("template", new DataValidator(2, 255, true));
        fieldValidators.put("systemName", new DataValidator(2, 32));
        fieldValidators.put("displayName", new DataValidator(0, 32));
        fieldValidators.put("description", new DataValidator(0, 255));
        fieldValidators.put("minRequiredInReview", new DataValidator(0, 999));
        fieldValidators.put("minNumberToFinishReview", new DataValidator(0, 999));
        fieldValidators.put("maxAllowedInReview", new DataValidator(0, 999));
        // Both defect privilege fields must hold exactly one character, which is the single code
        // that getCode writes.
        fieldValidators.put("ownDefectPrivileges", new DataValidator(1, 1).setSince(42));
        fieldValidators.put("otherDefectPrivileges", new DataValidator(1, 1).setSince(42));
        fieldValidators.put("redactCommentPrivileges", Role.REDACT_COMMENT_PRIVILEGES_VALIDATOR);
    }

    public RoleData() {
        template = "";
        systemName = "";
        displayName = "";
        description = "";
        minRequiredInReview = 0;
        minNumberToFinishReview = 0;
        // The default cap of 99 sits well below the validator's ceiling of 999.
        maxAllowedInReview = 99;
        completingReviews = '?';
        // Own and other defect privileges both start at DELETE, and redact privileges start at
        // SELF.
        ownDefectPrivileges = Role.DefectPrivilege.DELETE.getCode();
        otherDefectPrivileges = Role.DefectPrivilege.DELETE.getCode();
        forcedToReadComments = Engine.CHAR_N;
        allowedToModifyReviewData = Engine.CHAR_Y;
        allowedToModifyChecklist = Engine.CHAR_Y;
        allowedToModifyParticipants = Engine.CHAR_Y;
        requiredElectronicSignature = Engine.CHAR_N;
        redactCommentPrivileges = Role.RedactPrivilege.SELF.getCode();
    }

    public void initialize(String template, String systemName, String description, int minRequiredInReview, int maxAllowedInReview,
                           boolean completingReviews, boolean finishRequired, Role.DefectPrivilege ownDefectPrivileges, Role.DefectPrivilege otherDefectPrivileges,
                           boolean forcedToReadComments, boolean allowedToModifyReviewData, boolean allowedToModifyChecklist, boolean allowedToModifyParticipants,
                           int minNumberToFinishReview, boolean requiredElectronicSignature) {
        this.template = template;
        this.systemName = systemName;
        // displayName is not a parameter, so it always starts as a copy of systemName.
        this.displayName = systemName;
        // If description is null, the field keeps its current value, which is the empty string on
        // a fresh object.
        if (description != null) {
            this.description = description;
        }
        this.minRequiredInReview = minRequiredInReview;
        this.maxAllowedInReview = maxAllowedInReview;
        // Both privilege arguments are dereferenced, so passing null for either throws a
        // NullPointerException.
        this.otherDefectPrivileges = otherDefectPrivileges.getCode();
        this.ownDefectPrivileges = ownDefectPrivileges.getCode();
        // Worked values: completingReviews=true with finishRequired=true gives 'C', true with
        // false gives 'F', and completingReviews=false gives 'N' whatever finishRequired is.
        this.completingReviews = completingReviews ? (finishRequired ? 'C' : 'F') : 'N';
        this.forcedToReadComments = forcedToReadComments ? Engine.CHAR_Y : Engine.CHAR_N;
        this.allowedToModifyReviewData = allowedToModifyReviewData ? Engine.CHAR_Y : Engine.CHAR_N;
        this.allowedToModifyChecklist = allowedToModifyChecklist ? Engine.CHAR_Y : Engine.CHAR_N;
        this.allowedToModifyParticipants = allowedToModifyParticipants ? Engine.CHAR_Y : Engine.CHAR_N;
        this.requiredElectronicSignature = requiredElectronicSignature ? Engine.CHAR_Y : Engine.CHAR_N;
        this.minNumberToFinishReview = minNumberToFinishReview;
    }

    /**
     * As above, with checklist and participant changes allowed (the constructor defaults).
     */
    public void initialize(String template, String systemName, String description, int minRequiredInReview, int maxAllowedInReview,
                           boolean completingReviews, boolean finishRequired, Role.DefectPrivilege ownDefectPrivileges, Role.DefectPrivilege otherDefectPrivileges,
                           boolean forcedToReadComments, boolean allowedToModifyReviewData,
                           int minNumberToFinishReview, boolean requiredElectronicSignature) {
        // Arguments are passed through in the same order, with true inserted for the checklist and
        // participant flags.
        initialize(template, systemName, description, minRequiredInReview, maxAllowedInReview, completingReviews, finishRequired,
                ownDefectPrivileges, otherDefectPrivileges, forcedToReadComments, allowedToModifyReviewData, true, true,
                minNumberToFinishReview, requiredElectronicSignature);
    }
}
