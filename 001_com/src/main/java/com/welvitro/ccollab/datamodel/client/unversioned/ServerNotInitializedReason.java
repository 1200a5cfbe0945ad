/*
 * Lists why the server is not yet initialized; each constant overrides accept to call its own
 * method on the visitor, so callers branch per reason without a switch.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

public enum ServerNotInitializedReason
{
	INITIALIZE() {
		@Override
		public <T> T accept(IServerNotInitializedReasonVisitor<T> visitor) {
			return visitor.visitInitialize();
		}
	},
	UPDGRADE() {
		@Override
		public <T> T accept(IServerNotInitializedReasonVisitor<T> visitor) {
			return visitor.visitUpgrade();
		}
	},
	NEEDS_UPGRADE_BUT_NOT_LICENSED() {
		@Override
		public <T> T accept(IServerNotInitializedReasonVisitor<T> visitor) {
			return visitor.visitNeedsUpgradeButNotLicensed();
		}
	},
	OTHER() {
		@Override
		public <T> T accept(IServerNotInitializedReasonVisitor<T> visitor) {
			return visitor.visitOther();
		}
	};

	public interface IServerNotInitializedReasonVisitor<T>
	{
		T visitInitialize();
		T visitUpgrade();
		T visitNeedsUpgradeButNotLicensed();
		T visitOther();
	}

	/**
	 * Adding a constant means implementing this; UPDGRADE dispatches to visitUpgrade.
	 */
	public abstract <T> T accept(IServerNotInitializedReasonVisitor<T> visitor);
}
