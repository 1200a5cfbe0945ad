/*
 * Stand-in for the IBM Rational ClearCase CM API (com.ibm.rational.wvcm.stp), which no public
 * registry serves. Only the members the project calls.
 */
package com.ibm.rational.wvcm.stp.cc;

import javax.wvcm.PropertyRequestItem;
import javax.wvcm.Resource;
import javax.wvcm.WvcmException;

public interface CcFile extends Resource {
	PropertyRequestItem VERSION = new PropertyRequestItem("version");
	PropertyRequestItem IS_CHECKED_OUT = new PropertyRequestItem("is-checked-out");

	/** The version the view selects. */
	CcVersion getVersion() throws WvcmException;

	boolean getIsCheckedOut() throws WvcmException;
}
