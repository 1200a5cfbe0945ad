package com.welvitro.ccollab.datamodel;

/**
 * Interface for a class which represents an item in a drop down list (select box) in the UI.
 */
public interface IDropDownItem
{
	/**
	 * One shared zero-length array for callers that return no items.
	 */
	public static final IDropDownItem[] EMPTY_ARRAY = new IDropDownItem[0];

	String getValue();

	String getDisplayName();

	String getHelpText();
}
