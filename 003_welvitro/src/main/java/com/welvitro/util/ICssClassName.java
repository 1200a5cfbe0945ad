/*
 * CSS class-name constants for grid hyperlinks, descriptions and report print previews.
 */
package com.welvitro.util;

public interface ICssClassName
{
    public static final String GRID_HYPERLINK = "gridHyperlink";
    public static final String DESCRIPTION = "description";
    public static final String REPORT_PRINT_PREVIEW = "reportPrintPreview";

}
