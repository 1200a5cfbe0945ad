/*
 * Lets a configuration run its own connection test, returning the results as a list of strings.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service.connection;

import java.util.List;

public interface TestConnectionConfig {
	List<String> testConnection();
}
