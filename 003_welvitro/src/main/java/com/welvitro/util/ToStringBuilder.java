/*
 * Thin public wrapper that hands every append and the final toString to the package-private
 * ToStringBuilderImpl, which does all the formatting.
 */
package com.welvitro.util;

public class ToStringBuilder
{
	private final ToStringBuilderImpl impl;
	
	public ToStringBuilder(Object object) 
	{
		impl = new ToStringBuilderImpl(object);
	}

	public void append( String name, Object object ) 
	{
		impl.append(name, object);
	}

	@Override
	public String toString() 
	{
		return impl.toString();
	}
}
