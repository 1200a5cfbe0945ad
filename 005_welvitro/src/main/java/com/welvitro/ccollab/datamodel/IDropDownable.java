package com.welvitro.ccollab.datamodel;

/**
 * Implementors expose one IDropDownItem through getStandardDropDownItem.
 */
public interface IDropDownable
{
  IDropDownItem  getStandardDropDownItem();
}
