/*
 * Comparable position marker that writes itself into a version-locatable data object and exposes
 * its properties as a map.
 */
package com.welvitro.ccollab.datamodel;

import java.util.Map;

public interface ILocator extends Comparable<ILocator>
{
	LocatorType getType();
	void initialize(Engine engine, VersionLocatableDataObjectBase<?, ?> data);
	Map<String, Object> getPropertyMap();
	String toString();
}
