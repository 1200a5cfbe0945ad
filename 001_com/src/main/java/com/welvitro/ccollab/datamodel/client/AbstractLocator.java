package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;

/**
 * Base of the locators. Locators of different types order by their type; locators of the same
 * type order and compare through compareToSame and equalsSame, which a locator with no data of
 * its own (a single instance) need not override.
 *
 * @param <L> the concrete locator class
 */
public abstract class AbstractLocator<L extends AbstractLocator<L>> implements ILocator, Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	@SuppressWarnings("unchecked")
	public final int compareTo( ILocator that ) {
		int cmp = getType().compareTo( that.getType() );
		if ( cmp != 0 )
			return cmp;
		return compareToSame( (L) that );
	}

	@Override
	@SuppressWarnings("unchecked")
	public final boolean equals( Object obj ) {
		if ( this == obj )
			return true;
		if ( obj == null || obj.getClass() != getClass() )
			return false;
		return equalsSame( (L) obj );
	}

	@Override
	public int hashCode() {
		return getType().hashCode();
	}

	/**
	 * @return the order of this locator against another one of the same type
	 */
	protected int compareToSame( L that ) {
		return EQUALS;
	}

	/**
	 * @return whether this locator is equal to another one of the same type
	 */
	protected boolean equalsSame( L that ) {
		return true;
	}
}
