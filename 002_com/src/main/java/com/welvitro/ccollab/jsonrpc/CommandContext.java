/*
 * Holds the per-command state that a service reads through Service.Context. The engine and file
 * stream provider are fixed at construction. The authenticated user and metadata stay null until
 * their setters run, so a service sees whatever was set before its method is invoked.
 */
package com.welvitro.ccollab.jsonrpc;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.jsonrpc.impl.Service;
import com.welvitro.jsonrpc.session.Metadata;

public class CommandContext implements Service.Context {
	private Engine engine;
	private User authenticatedUser;
	private Metadata meta;
	private Service.FileStreamProvider fileStreamProvider;

	public CommandContext(Engine engine, Service.FileStreamProvider fileStreamProvider) {
		this.engine = engine;
		this.fileStreamProvider = fileStreamProvider;
	}

	@Override
	public Engine getEngine() {
		return engine;
	}

	@Override
	public User getAuthenticatedUser() {
		return authenticatedUser;
	}

	@Override
	public Metadata getMetaData() {
		return meta;
	}

	@Override
	public void setAuthenticatedUser(User user) {
		this.authenticatedUser = user;
	}

	@Override
	public void setMetaData(Metadata data) {
		this.meta = data;
	}

	@Override
	public Service.FileStreamProvider getFileStreamProvider() {
		return fileStreamProvider;
	}
}
