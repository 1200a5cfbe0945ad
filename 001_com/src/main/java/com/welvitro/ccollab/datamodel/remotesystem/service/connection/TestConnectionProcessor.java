/*
 * Runs a connection test for the given remote system configuration, returning the results as a
 * list of strings.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service.connection;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;

import java.util.List;

public interface TestConnectionProcessor {

	List<String> testConnection(RemoteSystemConfig config);
}
