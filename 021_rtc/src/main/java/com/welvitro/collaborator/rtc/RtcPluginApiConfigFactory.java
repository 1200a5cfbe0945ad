package com.welvitro.collaborator.rtc;

import com.ibm.team.repository.client.TeamPlatform;
import com.welvitro.beans.IScmOptions;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.impl.rtc.RtcSystem;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Makes RTC client configurations from the repositories the RTC client in Eclipse is connected to.
 * It registers itself with the RTC system when first used.
 */
public enum RtcPluginApiConfigFactory implements RtcSystem.IConfigFactory
{
	INSTANCE;

	static
	{
		RtcSystem.INSTANCE.register(INSTANCE);
	}

	public IScmClientConfiguration getClientConfiguration(IScmOptions options, IProgressMonitor monitor)
	{
		return new RtcClientConfiguration(TeamPlatform.getTeamRepositoryService().getTeamRepository(options.getRtcRepositoryURI()), null);
	}

	public IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options, IProgressMonitor monitor)
	{
		return getClientConfiguration(options, monitor);
	}
}
