package com.welvitro.ccollab.datamodel.client;

/**
 * Locator that applies overall rather than to a specific line.
 */
public final class OverallLocator extends AbstractLocator<OverallLocator> {
	/**
	 * Single shared instance, since the constructor is private.
	 */
	public static final OverallLocator INSTANCE = new OverallLocator();

	private OverallLocator() {
	}

	@Override
	public LocatorType getType() {
		return LocatorType.OVERALL;
	}

	@Override
	public <T> T accept( ILocator.ILocatorVisitor<T> visitor ) {
		return visitor.visit( this );
	}

	@Override
	public String toString() {
		return "Overall";
	}
}
