/*
 * Locates a position by a text label instead of a line number. Equality, hashing and ordering all
 * follow the label.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.util.Strings;

import java.util.Collections;
import java.util.Map;

public final class LabelLocator implements ILocator
{
	private String label;

	public LabelLocator(String label)
	{
		this.label = label;
	}

	public LocatorType getType()
	{
		return LocatorType.LABEL;
	}

	/**
	 * Finds or creates the labeled location, then stores its id in lineNumber, so that field holds
	 * an id rather than a line.
	 */
	public void initialize(Engine engine, VersionLocatableDataObjectBase<?, ?> locatableObject)
	{
		Version version = engine.loadEngineObjectById( Version.class, locatableObject.versionId );
		LabeledLocation labeledLocation = engine.labeledLocationFind( version, label );
		if ( labeledLocation == null )
			labeledLocation = engine.labeledLocationCreate( version, label );
		locatableObject.lineNumber = labeledLocation.getId();
	}

	public String getLabel()
	{
		return label;
	}

	public int compareTo( ILocator o)
	{
		// Different locator types order by LocatorType first, and only same-type locators compare
		// labels.
		int cmp = this.getType().compareTo( o.getType());
		if (cmp != 0 )
			return cmp;
		LabelLocator l = (LabelLocator)o;
		return Strings.compareTo( label, l.label, false);
	}

	public String toString()
	{
		return label;
	}

	public Map<String, Object> getPropertyMap()
	{
		return Collections.singletonMap( "label", (Object)label );
	}

	/**
	 * equals and hashCode both dereference label, so it must be non-null.
	 */
	public int hashCode()
	{
		return label.hashCode();
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof LabelLocator))
			return false;
		LabelLocator l = (LabelLocator)obj;
		return this.label.equals( l.label );
	}
}
