// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria); only the members the project calls.
package com.ibm.team.scm.common.dto;

public interface IWorkspaceSearchCriteria {
	Factory FACTORY = new Factory();

	IWorkspaceSearchCriteria setKind(int kind);

	int getKind();

	/** Makes empty criteria. */
	final class Factory {
		public IWorkspaceSearchCriteria newInstance() {
			return new IWorkspaceSearchCriteria() {
				private int kind;

				public IWorkspaceSearchCriteria setKind(int kind) {
					this.kind = kind;
					return this;
				}

				public int getKind() {
					return kind;
				}
			};
		}
	}
}
