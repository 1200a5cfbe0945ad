// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.common.dto.ILocateChangeSetsSearchCriteria); only the members the project calls.
package com.ibm.team.scm.common.dto;

import java.util.List;

public interface ILocateChangeSetsSearchCriteria {
	Factory FACTORY = new Factory();

	@SuppressWarnings("rawtypes")
	List getChangeSets();

	@SuppressWarnings("rawtypes")
	List getWorkspaces();

	/** Makes criteria from the change sets and the places to look for them. */
	final class Factory {
		@SuppressWarnings("rawtypes")
		public ILocateChangeSetsSearchCriteria create(final List changeSets, final List workspaces, List snapshots,
				List streams) {
			return new ILocateChangeSetsSearchCriteria() {
				public List getChangeSets() {
					return changeSets;
				}

				public List getWorkspaces() {
					return workspaces;
				}
			};
		}
	}
}
