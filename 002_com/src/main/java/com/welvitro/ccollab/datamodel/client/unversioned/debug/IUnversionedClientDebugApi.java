/*
 * Declares a GWT RPC debug service through which a client pushes log records, clears the log,
 * files an error report and asks for a support address. Each of its four methods carries both
 * NoAuthRequired and NoInitRequired. IUnversionedClientDebugApiAsync mirrors these methods for
 * client-side calls.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.debug;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.welvitro.ccollab.service.api.NoAuthRequired;
import com.welvitro.ccollab.service.api.NoInitRequired;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.service.api.v7001.ServiceRuntimeException;

import java.util.ArrayList;

/**
 * GWT resolves this path against the module base URL, going two levels up and then into gwt.
 */
@RemoteServiceRelativePath("../../gwt")
public interface IUnversionedClientDebugApi extends RemoteService
{
	public static final String DEFAULT_SUPPORT_EMAIL = "support@helpdesk.example";
	
	@NoAuthRequired
	@NoInitRequired
	public void log(ArrayList<AlignedLogRecord> logRecords) throws ServiceRuntimeException;
	
	@NoAuthRequired
	@NoInitRequired
	void clearLog() throws ServiceRuntimeException;
	
	/**
	 * reviewId and reviewVersionId are boxed Integers, so either can be null. This is the only
	 * method that also declares ServiceException.
	 */
	@NoAuthRequired
	@NoInitRequired
	public int submitErrorReport(String summary, String description, Integer reviewId, String userEmail,
			String throwables, Integer reviewVersionId, boolean includeLog) throws ServiceRuntimeException, ServiceException; 
	
	@NoAuthRequired
	@NoInitRequired
	public String getSupportEmail() throws ServiceRuntimeException;
}
