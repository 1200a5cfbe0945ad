// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.common.IWorkspace); only the members the project calls.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

public interface IWorkspace extends IWorkspaceHandle, IItem {
	IItemType ITEM_TYPE = new IItemType() {
		public String getName() {
			return "Workspace";
		}

		public IItemHandle createItemHandle(final UUID itemId, final UUID stateId) {
			final IItemType type = this;
			return new IWorkspaceHandle() {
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
	};

	String getName();
}
