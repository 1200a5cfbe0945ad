/*
 * Stand-in for the IBM Rational ClearCase CM API (com.ibm.rational.wvcm.stp), which no public
 * registry serves. Only the members the project calls.
 */
package com.ibm.rational.wvcm.stp.cc;

import java.io.OutputStream;

import javax.wvcm.Feedback;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.Resource;
import javax.wvcm.WvcmException;

public interface CcVersion extends Resource {
	PropertyRequestItem VERSION_NAME = new PropertyRequestItem("version-name");
	PropertyRequestItem PREDECESSOR = new PropertyRequestItem("predecessor");
	PropertyRequestItem CREATOR_DISPLAY_NAME = new PropertyRequestItem("creator-display-name");

	String getVersionName() throws WvcmException;

	/** The previous version, or null for the first. */
	CcVersion getPredecessor() throws WvcmException;

	void doReadContent(OutputStream content, Feedback feedback) throws WvcmException;
}
