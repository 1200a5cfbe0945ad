/*
 * Stateless singleton locator for annotations: it reports the ANNOTATION type, sets an object's
 * line number to -1 on initialize, and writes itself to JSON as "A". Equality, hashing and
 * ordering depend only on type, so any two annotation locators match.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.io.JsonWriter;

import java.io.IOException;

public class AnnotationLocator implements ILocator
{
    public final static AnnotationLocator INSTANCE = new AnnotationLocator();

    private AnnotationLocator()
    {
    }

    /**
     * @see com.welvitro.ccollab.datamodel.ILocator#getType()
     */
    public LocatorType getType()
    {
        return LocatorType.ANNOTATION;
    }

    public void initialize( Engine engine, VersionLocatableDataObjectBase object )
    {
        // Annotation objects get -1 here instead of a real line number.
        object.lineNumber = -1;
    }

    public void writeAsJson( JsonWriter jw, String name ) throws IOException
    {
        jw.printProperty(name, "A");
    }

    public String toJsonString()
    {
        // Same "A" value that writeAsJson emits, already quoted as a JSON string.
        return "\"A\"";
    }

    @Override
    public String toString()
    {
        return "Annotation";
    }

    @Override
    public int hashCode()
    {
        // A fixed hash keeps hashCode consistent with equals, which treats every AnnotationLocator
        // as equal.
        return 0x25;
    }

    /**
     * @param o object to compare
     * @return true for locator objects of same type
     */
    @Override
    public boolean equals( Object o )
    {
        if( o instanceof AnnotationLocator )
            return true;
        else
            return false;
    }

    /**
     * @see ILocator#compareTo(ILocator)
     */
    public int compareTo( ILocator other )
    {
        // Two annotation locators compare as 0; against other locators the order follows
        // LocatorType's compareTo.
        return getType().compareTo( other.getType() );
    }
}
