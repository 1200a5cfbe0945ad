/*
 * Stand-in for the IBM Rational ClearCase CM API (com.ibm.rational.wvcm.stp), which no public
 * registry serves. Only the members the project calls.
 */
package com.ibm.rational.wvcm.stp.cc;

import java.io.File;

import javax.wvcm.PropertyRequestItem;
import javax.wvcm.Resource;
import javax.wvcm.WvcmException;

public interface CcView extends Resource {
	PropertyRequestItem VIEW_TYPE = new PropertyRequestItem("view-type");
	PropertyRequestItem FILE_AREA_ROOT_DIRECTORY = new PropertyRequestItem("file-area-root-directory");

	CcViewTag.ViewType getViewType() throws WvcmException;

	File getFileAreaRootDirectory() throws WvcmException;

	CcProvider ccProvider();
}
