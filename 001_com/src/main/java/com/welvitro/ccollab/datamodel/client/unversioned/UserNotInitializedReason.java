/*
 * Lists why a user is not yet initialized; each constant dispatches to its own visitor method,
 * runs its own init step on an IExecuteUserInit, and returns a fixed session title.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

public enum UserNotInitializedReason
{
	CROWD_GROUP() {
		@Override
		public <T> T accept(IUserNotInitializedReasonVisitor<T> visitor) {
			return visitor.visitCrowdGroup();
		}
		
		@Override
		public void init(IExecuteUserInit init) {
			init.initCrowdGroup();
		}
		
		@Override
		public String getSessionTitle() {
			return "crowd-group-user-not-init";
		}
	},
	OTHER() {
		@Override
		public <T> T accept(IUserNotInitializedReasonVisitor<T> visitor) {
			return visitor.visitOther();
		}
		
		@Override
		public void init(IExecuteUserInit init) {
			init.initOther();
		}
		
		@Override
		public String getSessionTitle() {
			return "other-user-not-init";
		}
	};

	public interface IUserNotInitializedReasonVisitor<T>
	{
		T visitCrowdGroup();
		
		T visitOther();
	}

	public interface IExecuteUserInit {
		void initCrowdGroup();
		
		void initOther();
	}
	
	public abstract <T> T accept(IUserNotInitializedReasonVisitor<T> visitor);
	
	/**
	 * Calls the one matching method on init and returns nothing.
	 */
	public abstract void init(IExecuteUserInit init);
	
	/**
	 * Fixed per constant: CROWD_GROUP returns "crowd-group-user-not-init", OTHER returns
	 * "other-user-not-init".
	 */
	public abstract String getSessionTitle();
}
