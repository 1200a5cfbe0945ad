/*
 * Read-only view of a ReportCategoryData record that sorts categories by their order value. When
 * two categories that are not equal have the same order, the base class comparison decides, so
 * they are still kept apart.
 */
package com.welvitro.ccollab.datamodel;

public class ReportCategory extends EngineObjectBase<ReportCategory, ReportCategoryData>
{
    public ReportCategory(Engine _engine, ReportCategoryData _data)
    {
        super(_engine, _data);
    }

    public String getTitle()
    {
        return data.title;
    }

    public String getDescription()
    {
        return data.description;
    }

    public int compareTo(ReportCategory _rc)
    {
        if (_rc == null)
        {
            throw new NullPointerException();
        }

        int result = data.order.compareTo(_rc.data.order);

        if ((result == 0) && !(equals(_rc)))
        {
            result = super.compareTo(_rc);
        }

        return result;
    }

    public String toString()
    {
        return "ReportCategory: \"" + data.title + "\"  Description: \"" + data.description;
    }
}
