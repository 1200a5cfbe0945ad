package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

/**
 * Stored form of a template-to-checklist link. New instances have both ids at 0 and both flags set
 * to CHAR_N until initialize runs.
 */
public class ReviewTemplateChecklistsData extends DataObjectBase<ReviewTemplateChecklists, ReviewTemplateChecklistsData>
{
    //
    // Field names
    //
    public static final String          FIELD_CHECKLIST_ID          = "checklistId";
    public static final String          FIELD_REVIEWTEMPLATE_ID     = "reviewTemplateId";

    //
    // Data Members
    //

    /** The id of the checklist this instance references */
    public Integer      checklistId = 0;

    /** The id of the review template this instance references */
    public Integer      reviewTemplateId = 0;


    /** The quick flag to indicate if this checklist is MANDATORY in the reviews that was created with the template */
    public Character    isMandatory = Engine.CHAR_N;


    /** The quick flag to indicate if this checklist should be set by DEFAULT to newly created review */
    public Character    isDefault = Engine.CHAR_N;

    @Override
    public void getValidators(Map<String, DataValidator> validators)
    {
        // Keeps the base class validators before adding the two foreign keys.
        super.getValidators(validators);

        // Both ids are indexed foreign keys, to checklists and to review templates respectively.
        // They stand in every table this server builds (at 828), so they carry no version.
        validators.put(FIELD_CHECKLIST_ID,DataValidator.getIndexedId().setForeignKey(ChecklistData.class, false));
        validators.put(FIELD_REVIEWTEMPLATE_ID,DataValidator.getIndexedId().setForeignKey(ReviewTemplateData.class, false));
    }

    /**
     * Writes the flags as the literal characters 'Y' and 'N', while the readers compare them
     * against Engine.CHAR_Y.
     */
    void initialize(Integer reviewTemplateId, Integer checklistId, boolean isMandatory, boolean isDefault)
    {
        this.reviewTemplateId = reviewTemplateId;

        this.checklistId = checklistId;
        this.isMandatory = isMandatory ? 'Y' : 'N';
        this.isDefault = isDefault ? 'Y' : 'N';
    }
}
