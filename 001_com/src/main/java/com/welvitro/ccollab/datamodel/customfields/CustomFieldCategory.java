/*
 * Lists three custom field categories, each with a display label.
 */
package com.welvitro.ccollab.datamodel.customfields;

public  enum CustomFieldCategory
{
    REVIEW("Review"),PARTICIPANT("Participant"),DEFECT("Defect");
    private String label;

    private CustomFieldCategory(String label)
    {
        this.label = label;
    }
    public String getLabel()
    {
        return label;
    }
}
