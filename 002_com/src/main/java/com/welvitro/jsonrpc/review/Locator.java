package com.welvitro.jsonrpc.review;

/**
 * Flat position record: a type string, the page, x, y and pin number also found in
 * CoordinateLocation, the line number of LineLocation and the label of LabelLocation. The
 * interface ties no field to another, so any combination of them may be set.
 */
public interface Locator {
    public String getType();
    public void setType(String type);

    public Integer getPage();
    public void setPage(Integer page);

    public Integer getX();
    public void setX(Integer x);

    public Integer getY();
    public void setY(Integer y);

    public Integer getLineNumber();
    public void setLineNumber(Integer lineNumber);
   
    public String getLabel();
    public void setLabel(String label);
  
    public Integer getPinNumber();
    public void setPinNumber(Integer pinNumber);
}
