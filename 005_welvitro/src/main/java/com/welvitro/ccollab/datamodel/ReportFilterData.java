/*
 * Data record for one report filter, linked to its report template by id. The constructor sets
 * defaults, including a generic title and filter class name, while initialize overwrites every
 * field, even with nulls.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class ReportFilterData extends DataObjectBase<ReportFilter, ReportFilterData>
{
    public ReportFilterData()
    {
        reportTemplateId = 0;
        title = "Filter";
        className = "com.welvitro.ccollab.report.FilterLike";
        defaultValue = "";
        parameterName = "";
    }

    @Override
    public void getValidators(Map<String,DataValidator> validators)
    {
        super.getValidators(validators);
        
        // Registers reportTemplateId as an indexed id that also acts as a foreign key to
        // ReportTemplateData records.
        validators.put("reportTemplateId", DataValidator.getIndexedId().setForeignKey(ReportTemplateData.class, false));
    }
    
    public void initialize(ReportTemplate _template, String _title, String _className, String _defaultValue, String _parameterName)
    {
        // _template must not be null, because its id is read first; a null template throws before
        // any field changes.
        reportTemplateId = _template.getId();
        title = _title;
        className = _className;
        defaultValue = _defaultValue;
        parameterName = _parameterName;
    }

    public Integer reportTemplateId;
    public String  title;
    public String  className;
    public String  defaultValue;
    public String  parameterName;
}
