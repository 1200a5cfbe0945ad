/*
 * Singleton locator of type OVERALL that ties an object to no particular line: it zeroes the
 * object's line number and carries no properties.
 */
package com.welvitro.ccollab.datamodel;

import java.util.Collections;
import java.util.Map;

/**
 * Locator that applies overall rather than to a specific line
 * 
 *
 */
public class OverallLocator implements ILocator {

	public static final OverallLocator INSTANCE = new OverallLocator();
	
	private OverallLocator() {
	}
	
  @Override
  public LocatorType getType() {
    return LocatorType.OVERALL;
  }

	@Override
  public void initialize(Engine engine, VersionLocatableDataObjectBase<?, ?> locatableObject) {
	  locatableObject.lineNumber = 0;
  }
	
	@Override
  public Map<String, Object> getPropertyMap() {
	  return Collections.emptyMap();
  }
	
	@Override 
	public String toString() {
	  return "Overall";
	}

  @Override
  public int compareTo(ILocator o) {
    // Compares by locator type alone, so this instance ties with any locator of the same type.
    return getType().compareTo(o.getType());
  }
	
}
