/*
 * Asynchronous counterpart of IUnversionedClientDebugApi that GWT client code calls: each method
 * takes the same arguments plus an AsyncCallback that receives the result later.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.debug;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;

public interface IUnversionedClientDebugApiAsync
{
	/**
	 * Service methods that return void report completion through AsyncCallback<Void>.
	 */
	void log(ArrayList<AlignedLogRecord> logRecords, AsyncCallback<Void> callback);
	void clearLog(AsyncCallback<Void> callback);

	void submitErrorReport(String summary, String description, Integer reviewId, String userEmail,
			String throwables, Integer reviewVersionId, boolean includeLog,
			AsyncCallback<Integer> callback);

	void getSupportEmail(AsyncCallback<String> callback);

}
