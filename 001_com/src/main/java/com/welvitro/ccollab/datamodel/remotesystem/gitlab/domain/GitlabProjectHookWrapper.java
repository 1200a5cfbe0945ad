/*
 * Presents a gitlab-api project hook as a RemoteSystemWebhook by extending GitlabProjectHook and
 * keeping the given hook in a field.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemWebhook;

import org.gitlab.api.models.GitlabProjectHook;

public class GitlabProjectHookWrapper extends GitlabProjectHook implements RemoteSystemWebhook {

	private final GitlabProjectHook gitlabProjectHook;

	public GitlabProjectHookWrapper(GitlabProjectHook gitlabProjectHook) {
		this.gitlabProjectHook = gitlabProjectHook;
	}

	@Override
	public boolean isActive() {
		// Does not consult the wrapped hook; every hook is reported as active.
		return true;
	}
}
