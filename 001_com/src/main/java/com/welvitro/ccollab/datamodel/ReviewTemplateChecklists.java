package com.welvitro.ccollab.datamodel;

/**
 * Link row between a review template and a checklist. It carries whether the checklist is
 * mandatory and whether it is added by default to new reviews.
 */
public class ReviewTemplateChecklists extends EngineObjectBase<ReviewTemplateChecklists, ReviewTemplateChecklistsData>
{
    public ReviewTemplateChecklists(Engine engine, ReviewTemplateChecklistsData data)
    {
        super(engine, data);
    }

    /**
     * Returns the MANDATORY flag
     *
     * @return true if the checklist is MANDATORY in the review
     */
    public boolean isChecklistMandatory()
    {
        // Written with the constant first, so a null flag reads as false.
        return Engine.CHAR_Y.equals(this.data.isMandatory);
    }

    /**
     * Sets the MANDATORY flag
     *
     * @param isMandatory to set
     */
    public void setChecklistMandatory(boolean isMandatory)
    {
        this.data.isMandatory = isMandatory ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    /**
     * Returns the "set by DEFAULT" flag
     *
     * @return true if the checklist should be set by DEFAULT to newly created review
     */
    public boolean isChecklistDefault()
    {
        return Engine.CHAR_Y.equals(this.data.isDefault);
    }

    /**
     * Sets the "set by DEFAULT" flag of the checklist
     *
     * @param isDefault flag to set
     */
    public void setChecklistDefault(boolean isDefault)
    {
        this.data.isDefault = isDefault ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    /**
     * Returns the id of the checklist referenced by this instance
     *
     * @return the checklist id
     */
    public Integer getChecklistId()
    {
        return this.data.checklistId;
    }

    /**
     * Returns the checklist referenced by this instance
     *
     * @return the checklist
     */
    public Checklist getChecklist()
    {
        // Loads the checklist by id. ReviewTemplate.getChecklists drops links whose checklist does
        // not load.
        return getEngine().loadEngineObjectById(Checklist.class, this.data.checklistId);
    }

    /**
     * Returns the review template referenced by this instance
     *
     * @return the review template
     */
    public ReviewTemplate getReviewTemplate()
    {
        return getEngine().loadEngineObjectById(ReviewTemplate.class, this.data.reviewTemplateId);
    }
}
