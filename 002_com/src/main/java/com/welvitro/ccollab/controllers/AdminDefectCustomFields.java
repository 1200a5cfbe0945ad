/*
 * Configures the defect custom-fields admin page. It does this by filling in the shared
 * custom-fields wizard with a category key, a builder for defect fields, header text and an
 * edition feature check.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.datamodel.CustomFieldBuilder;
import com.welvitro.ccollab.datamodel.Product;

public class AdminDefectCustomFields extends AbstractCustomFieldsWizardPage
{
    private static final String PAGE_TITLE = "Defect Custom Fields";

    @Override
    protected String getCategory()
    {
        return "AdminDefectFields";
    }

    @Override
    protected CustomFieldBuilder getBuilder(String fieldName, CustomFieldBuilder.Type type)
    {
        // Every field created on this page is built as a defect field with the given name and
        // type.
        return CustomFieldBuilder.defectField(fieldName, type);
    }

    @Override
    protected String getHeaderExplanation()
    {
        return "This wizard will allow you to configure additional fields presented to the user when entering defects. " +
               "The default custom fields are Severity and Type.";
    }

    @Override
    protected boolean isFeatureSupported()
    {
        return Product.getFeatures().supportsDefectCustomFields();
    }

    @Override
    protected boolean supportsTypeinDropdowns()
    {
        // Typein dropdowns are turned off for defect custom fields.
        return false;
    }

    @Override
    public String getPageTitle()
    {
        return PAGE_TITLE;
    }
}
