/*
 * Read-only defect on a review location, giving creation date, creator, text, name, fixed and
 * external flags, external name and user-field summary.
 */
package com.welvitro.ccollab.datamodel.api;

import java.util.Date;

public interface IDefect extends IVersionLocatable
{
	public static final IDefect[] EMPTY_ARRAY = new IDefect[0];
	
	Date getCreationDate();

	IUser getCreator();

	String getText();

	String getName();

	boolean isMarkedFixed();

	boolean isMarkedExternal();

	String getExternalName();

	String getUserDefinedFieldsSummary();
}
