// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider); only the members the project calls.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

/** Names the configuration of one component in one workspace. */
public class ServiceConfigurationProvider {
	public static final Factory FACTORY = new Factory();

	private final IWorkspaceHandle workspace;
	private final IComponentHandle component;

	ServiceConfigurationProvider(IWorkspaceHandle workspace, IComponentHandle component) {
		this.workspace = workspace;
		this.component = component;
	}

	public IWorkspaceHandle getWorkspace() {
		return workspace;
	}

	public IComponentHandle getComponent() {
		return component;
	}

	public static final class Factory {
		public ServiceConfigurationProvider create(IWorkspaceHandle workspace, IComponentHandle component) {
			return new ServiceConfigurationProvider(workspace, component);
		}
	}
}
