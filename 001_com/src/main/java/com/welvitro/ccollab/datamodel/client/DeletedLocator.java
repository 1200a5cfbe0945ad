/*
 * Marks a deleted location; the private constructor keeps INSTANCE as the only instance, and it is
 * passed to visitors like the other locators.
 */
package com.welvitro.ccollab.datamodel.client;

public final class DeletedLocator extends AbstractLocator<DeletedLocator> {
	public static final DeletedLocator INSTANCE = new DeletedLocator();

	private DeletedLocator() {
	}

	@Override
	public LocatorType getType() {
		return LocatorType.DELETED;
	}

	@Override
	public <T> T accept( ILocator.ILocatorVisitor<T> visitor ) {
		return visitor.visit( this );
	}

	@Override
	public String toString() {
		return "Deleted";
	}
}
