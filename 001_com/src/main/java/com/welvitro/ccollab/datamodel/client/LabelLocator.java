/*
 * Locator naming a file position by a label. Among label locators the label alone decides order,
 * equality and hash, while the base class orders different locator types by their type.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * Locator of a labeled location in a file.
 */
public final class LabelLocator extends AbstractLocator<LabelLocator> {
	private String label;

	private LabelLocator() {
	}

	public LabelLocator( String label ) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public LocatorType getType() {
		return LocatorType.LABEL;
	}

	@Override
	public <T> T accept( ILocator.ILocatorVisitor<T> visitor ) {
		return visitor.visit( this );
	}

	@Override
	protected int compareToSame( LabelLocator that ) {
		// Plain String order, which is case-sensitive: "B" sorts before "a".
		return label.compareTo( that.label );
	}

	@Override
	protected boolean equalsSame( LabelLocator that ) {
		return label.equals( that.label );
	}

	@Override
	public int hashCode() {
		return label.hashCode();
	}

	@Override
	public String toString() {
		return label;
	}
}
