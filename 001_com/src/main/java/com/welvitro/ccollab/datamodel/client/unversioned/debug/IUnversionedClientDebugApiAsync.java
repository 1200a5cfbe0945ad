package com.welvitro.ccollab.datamodel.client.unversioned.debug;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;

/**
 * Async Interface of the IUnversionedClientDebugApi Remote Service (i.e. methods that are executed by the server on
 * behalf of the client). See IUnversionedClientDebugApi for documentation on the methods in this interface. This
 * interface is provided as asynchronous wrapper interface to be compliant with GWT requirements.
 */
public interface IUnversionedClientDebugApiAsync {
    /**
     * The Void callback only reports success or failure; failures arrive through onFailure.
     */
    void log(ArrayList<AlignedLogRecord> records, AsyncCallback<Void> callback);

    void clearLog(AsyncCallback<Void> callback);

    /**
     * Parameter order must match the synchronous method exactly, with the callback last.
     */
    void uploadFilesAndGenerateUrlForErrorReport(String userEmail, String errorMessage, Integer exceptionId, boolean includeLog,
                                                  AsyncCallback<String> asyncCallback);

    void getSupportEmail(AsyncCallback<String> asyncCallback);
}
