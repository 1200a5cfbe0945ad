/*
 * Types that can give a standard drop-down item implement this single method.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;

public interface IDropDownable
{
  IDropDownItem  getStandardDropDownItem();
}
