/*
 * Locates a point on one page of a document version by page number and x, y coordinates, as one
 * kind of ILocator. initialize resolves it against the object's version by reusing or creating a
 * matching PageCoordinate record, then stores that record's id in the object. Equality, hashing
 * and ordering all use the same three fields.
 */
package com.welvitro.ccollab.datamodel;

import com.google.common.collect.ImmutableMap;
import com.welvitro.annotations.Immutable;

import java.util.Map;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Coordinate locator. <br>
 * This is immutable, so it's thread safe.
 */
@Immutable
public class CoordinateLocator implements ILocator
{
	/**
	 * These fields are set only in the constructor and no method changes them.
	 */
	private int page;
	private int x;
	private int y;
	
	public CoordinateLocator(int page, int x, int y)
	{
		super();
		this.page = page;
		this.x = x;
		this.y = y;		
	}

	public LocatorType getType()
	{
		return LocatorType.COORDINATE;
	}

	public int getPage()
	{
		return page;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public void initialize(Engine engine, VersionLocatableDataObjectBase<?, ?> locatableObject)
	{
		Version version = engine.loadEngineObjectById(Version.class, locatableObject.versionId);
		// An existing coordinate record for this version and position is looked up before a new
		// one is created, so repeated calls share one record.
		PageCoordinate pageCoordinate = engine.pageCoordinateFind(version, this.page, this.x, this.y);
		if (pageCoordinate == null)
		{
			pageCoordinate = engine.pageCoordinateCreate(version, this.page, this.x, this.y);
		}

		// lineNumber field is used to store the page coordinate id.
		locatableObject.lineNumber = pageCoordinate.getId();
	}

	public Map<String, Object> getPropertyMap()
	{
		return ImmutableMap.<String, Object>builder()
				.put("p", page)
				.put("x", x)
				.put("y", y)
				.build();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof CoordinateLocator))		
		{
			return false;
		}
		
		CoordinateLocator c = (CoordinateLocator) obj;
		return ((this.page == c.page) && (this.y == c.y) && (this.x == c.x));
	}

	@Override
	public int hashCode()
	{
		HashCodeBuilder hcb = new HashCodeBuilder(29, 37);
		hcb.append(this.page);
		hcb.append(this.x);
		hcb.append(this.y);
		return hcb.toHashCode();
	}

	public int compareTo(ILocator o)
	{
		// Locators of different types are ordered by LocatorType; locators of the same type
		// compare page, then y, then x, so Page 1 [5,2] sorts before Page 1 [0,3].
		int cmp = this.getType().compareTo(o.getType());
		if (cmp != 0)
		{
			return cmp;
		}
		
		CoordinateLocator c = (CoordinateLocator) o;
		CompareToBuilder ctb = new CompareToBuilder();
		ctb.append(this.page, c.page);
		ctb.append(this.y, c.y);
		ctb.append(this.x, c.x);
		return ctb.toComparison();
	}

	@Override
	public String toString()
	{
		return "Page " + this.page + " [" + this.x + "," + this.y + "]";
	}
}
