/*
 * Wraps a stored remote-system record, exposing its token, title and config. It ties a GitHub
 * service to the record's lifetime: initialize restarts the service and deleteParts stops it, but
 * only when the token names GitHub.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubService;

public class RemoteSystem extends EngineObjectBase<RemoteSystem, RemoteSystemData> {

	/** Empty array of RemoteSystems	 */
	public static final RemoteSystem[] EMPTY_ARRAY = new RemoteSystem[0];

	/**
	 * @see EngineObjectBase#EngineObjectBase(Engine,DataObjectBase)
	 */
	public RemoteSystem(Engine engine, RemoteSystemData data) {
		super(engine, data);
	}

	public String getToken() {
		return data.token;
	}

	public void setToken(String token) {
		data.token = token;
	}

	public String getTitle() {
		return data.title;
	}

	public void setTitle(String title) {
		data.title = title;
	}

	public String getConfig() {
		return data.config;
	}

	public void setConfig(String config) {
		data.config = config;
	}

	public void initialize() {
		// The match ignores case, so "github" and "GITHUB" both qualify; a null token never
		// matches because equalsIgnoreCase(null) is false, and such systems start nothing.
		if (RemoteSystemToken.GITHUB.name().equalsIgnoreCase(getToken())) {
			GitHubService.restart(this);
		}
	}


	@Override
	protected void deleteParts() {
		// Same test as initialize, so only systems that could have had a GitHub service started
		// try to stop one.
		if (RemoteSystemToken.GITHUB.name().equalsIgnoreCase(getToken())) {
			GitHubService.stop(this);
		}
	}
}
