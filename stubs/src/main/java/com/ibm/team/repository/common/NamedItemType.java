// Stand-in for IBM Rational Team Concert / Jazz API: an item type by name whose handles only carry their ids; shared by the stand-in interfaces' ITEM_TYPE constants.
package com.ibm.team.repository.common;

public class NamedItemType implements IItemType {
	private final String name;

	public NamedItemType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public IItemHandle createItemHandle(final UUID itemId, final UUID stateId) {
		final IItemType type = this;
		return new IItemHandle() {
			public UUID getItemId() {
				return itemId;
			}

			public UUID getStateId() {
				return stateId;
			}

			public IItemType getItemType() {
				return type;
			}

			public Object getOrigin() {
				return null;
			}

			public boolean sameItemId(IItemHandle other) {
				return other != null && itemId.equals(other.getItemId());
			}
		};
	}
}
