/*
 * Common base for items placed in a review: the version they sit on, whether they cover the whole
 * review, the locator and its type, and the review itself.
 */
package com.welvitro.ccollab.datamodel.api;

import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;

public interface IVersionLocatable extends IModelObject
{
	IVersion getVersion();

	boolean isOverallReview();

	LocatorType getLocatorType();

	ILocator getLocator();

	IReview getReview();
}
