/*
 * Wraps a ReportFilterData record; its getters and setters read and write the record's title,
 * parameter name, class name and default value directly, with no checks.
 */
package com.welvitro.ccollab.datamodel;

public class ReportFilter extends EngineObjectBase<ReportFilter, ReportFilterData>
{
    public ReportFilter(Engine _engine, ReportFilterData _data)
    {
        super(_engine, _data);
    }

    public String toString()
    {
        // Prints three lines: the title, then the parameter name and the class name indented under
        // it.
        return "Filter:  " + getTitle() + "\n" +
               "         " + getParameterName() + "\n" +
               "         " + getClassName();
    }

    public String getTitle()
    {
        return data.title;
    }

    public void setTitle(String _title)
    {
        data.title = _title;
    }

    public String getParameterName()
    {
        return data.parameterName;
    }

    public void setParameterName(String _name)
    {
        data.parameterName = _name;
    }

    public String getClassName()
    {
        return data.className;
    }

    public void setClassName(String _name)
    {
        data.className = _name;
    }

    /**
     * Stores the fully qualified name from Class.getName, so a null argument throws before
     * anything is written.
     */
    public void setClass(Class _c)
    {
        setClassName(_c.getName());
    }

    public String getDefaultValue()
    {
        return data.defaultValue;
    }

    public void setDefaultValue(String _dv)
    {
        data.defaultValue = _dv;
    }
}
