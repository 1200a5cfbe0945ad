package com.welvitro.util;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Adapter-base class that provides equals(), hashCode() and toString()
 * implementations based on reflection and therefore freeing the adapter from having to
 * override them.
 *
 * Fields are reflected up to the class that directly extends DeepObject.
 */
public abstract class DeepObject
{
	/**
	 * Used to select code formatting style in toString() method
	 */
	private final ToStringStyle toStringStyle;

	/**
	 * True if transient fields should be included in comparisons.
	 */
	private final boolean includeTransients;

	/**
	 * The class up to which fields should be reflected in equals, hashcode and output in toString.
	 */
	private final Class<?> reflectUpToClass;

	/**
	 * Creates a new instance using SHORT_PREFIX_STYLE as default formatting style.
	 */
	public DeepObject()
	{
		this( ToStringStyle.SHORT_PREFIX_STYLE );
	}

	/**
	 * Creates a new instance with the given formatting style. Does not include transient
	 * fields by default.
	 * 
	 * @param toStringStyle
	 *           The style to use in the toString() method
	 */
	public DeepObject( ToStringStyle toStringStyle )
	{
		this( toStringStyle, false );
	}

	/**
	 * Creates a new instance.
	 * 
	 * @param toStringStyle
	 *           The style to use in the toString() method
	 * @param outputTransients
	 *           True if transient fields should be included in the equals, hashCode and toString methods
	 */
	public DeepObject( ToStringStyle toStringStyle, boolean outputTransients )
	{
		this.toStringStyle = toStringStyle;
		this.includeTransients = outputTransients;

		Class<?> currentClass = getClass();

		// DeepObject is abstract, so getClass() is always a subclass and this loop ends. It stops
		// at the class directly extending DeepObject.
		while( currentClass.getSuperclass() != DeepObject.class )
		{
			currentClass = currentClass.getSuperclass();
		}

		// Reflection stops at this class, so DeepObject's own fields are never part of equals,
		// hashCode or toString.
		reflectUpToClass = currentClass;
	}

	/**
	 * overriden to perform reflection-based equality check
	 * 
	 * @see EqualsBuilder#reflectionEquals(Object, Object, boolean, Class)
	 */
	@Override
	public boolean equals( Object obj )
	{
		// equals and hashCode use the same transient flag and stop class, which keeps them
		// consistent with each other.
		return EqualsBuilder.reflectionEquals( this, obj, includeTransients, reflectUpToClass );
	}

	/**
	 * Overriden to implement reflection-based hashCode computation
	 * 
	 * @see HashCodeBuilder#reflectionHashCode(int, int, Object, boolean, Class)
	 */
	@Override
	public int hashCode()
	{
		// HashCodeBuilder requires both numbers to be odd and non-zero. Changing them changes
		// every hash value.
		return HashCodeBuilder.reflectionHashCode( 17, 37, this, includeTransients, reflectUpToClass );
	}

	/**
	 * Overriden to create reflection-based string representation
	 * 
	 * @see org.apache.commons.lang.builder.ToStringBuilder#reflectionToString(Object, org.apache.commons.lang.builder.ToStringStyle, boolean, Class)
	 */
	@Override
	public String toString()
	{
		return org.apache.commons.lang.builder.ToStringBuilder.reflectionToString( this, toStringStyle, includeTransients,
				reflectUpToClass );
	}
}
