/*
 * Persistent record behind FileMetrics, tied to one version through versionId. getValidators
 * bounds every line count to 0 through 9,999,999, and pages gets the same bound with
 * setSince(532). initialize sets only versionId, so all counts stay 0 until a FileMetrics setter
 * fills them.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class FileMetricsData extends DataObjectBase<FileMetrics, FileMetricsData>
{
    public FileMetricsData() {}

    public Integer versionId = 0;
    
    public Integer lines = 0;
    public Integer pages = 0;

    public Integer linesAdded = 0;
    public Integer linesRemoved = 0;
    public Integer linesModified = 0;
    public Integer linesDelta = 0;    
        
    @Override
    public void getValidators(Map<String,DataValidator> validatorMap)
    {   
        final int MAX_NUM_LINES = 9999999;
        final int MAX_NUM_PAGES = 9999999;
        
        super.getValidators(validatorMap);
     
        validatorMap.put("versionId",   DataValidator.getIndexedId().setForeignKey(VersionData.class, false));
        
        // This one validator instance is shared by four fields.
        DataValidator lineValidator = new DataValidator(0,MAX_NUM_LINES);
        validatorMap.put("lines",           lineValidator);
        validatorMap.put("linesAdded",      lineValidator);
        validatorMap.put("linesRemoved",    lineValidator);
        validatorMap.put("linesModified",   lineValidator);
        // The range is symmetric because a file that shrinks has a negative delta.
        validatorMap.put("linesDelta",      new DataValidator(-MAX_NUM_LINES, MAX_NUM_LINES));
        
        DataValidator pagesValidator = new DataValidator(0, MAX_NUM_PAGES);
        pagesValidator.setSince(532);
        validatorMap.put("pages", pagesValidator);
    }
    
    public void initialize(final Version version)
    {
        versionId = version.getId();
    }
}
