/*
 * Represents a location as a single line number. It reports the LINE locator type, exposes the
 * number as the string property "l", and orders locators by type first and then by line number.
 * initialize copies the number onto the locatable object's lineNumber field. Equality and hash
 * code depend only on the line number.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.annotations.Immutable;
import com.welvitro.util.CompareUtils;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Immutable
public final class LineLocator implements ILocator
{
    private int lineNumber;

    private static final Log LOG = LogFactory.getLog(LineLocator.class);

    /**
     * Negative and zero values are still stored; they are only logged, at warn and debug level.
     */
    public LineLocator(int lineNumber)
    {
        if (lineNumber < 0)
            LOG.warn("Line locator has a negative line number: " + lineNumber);
        if (lineNumber == 0)
            LOG.debug("Line locator has zero line number.");

        this.lineNumber = lineNumber;
    }

    public LocatorType getType()
    {
        return LocatorType.LINE;
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    public Map<String, Object> getPropertyMap()
    {
        return Collections.singletonMap("l", Integer.toString(lineNumber));
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof LineLocator))
            return false;
        else
            return lineNumber == ((LineLocator)obj).getLineNumber();
    }

    @Override
    public int hashCode()
    {
        return lineNumber;
    }

    @Override
    public String toString()
    {
        return "Line " + Integer.toString(lineNumber);
    }

    public int compareTo(ILocator o)
    {
        int typeCompare = getType().compareTo(o.getType());
        // The cast runs only when both types compare equal, so any LINE-typed locator passed here
        // must be a LineLocator.
        if (typeCompare != 0)
            return typeCompare;
        else
            return CompareUtils.compare(getLineNumber(), ((LineLocator)o).getLineNumber());
    }

    public void initialize(Engine engine, VersionLocatableDataObjectBase<?, ?> locatableObject)
    {
        locatableObject.lineNumber = lineNumber;
    }
}
