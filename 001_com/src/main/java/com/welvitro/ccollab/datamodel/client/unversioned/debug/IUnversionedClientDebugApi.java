package com.welvitro.ccollab.datamodel.client.unversioned.debug;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.welvitro.ccollab.service.api.NoInitRequired;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.service.api.v7001.ServiceRuntimeException;
import com.welvitro.collaborator.json.services.NoAuthRequired;

import java.util.ArrayList;

/**
 * Interface of the IUnversionedClientDebugApi Remote Service (i.e. methods that are executed by the server on behalf of
 * the client).
 *
 * An Async version of this interface is required, and must be named with the name of this interface postfixed with
 * "Async".
 */
@RemoteServiceRelativePath ("../../gwt")
public interface IUnversionedClientDebugApi extends RemoteService {
    // Interface constant, so client and server code both read the same value.
    String DEFAULT_SUPPORT_EMAIL = "support@helpdesk.example";

    // Every method here needs a twin in IUnversionedClientDebugApiAsync with the same name and
    // parameters, a trailing AsyncCallback of this return type, and a void result.
    @NoAuthRequired
    @NoInitRequired
    void log(ArrayList<AlignedLogRecord> records) throws ServiceRuntimeException;

    @NoAuthRequired
    @NoInitRequired
    void clearLog() throws ServiceRuntimeException;

    /**
     * Uploads the files for an error report and returns a URL for it.
     *
     * @param userEmail null if user does not specify their email
     * @param errorMessage the error message to report
     * @param exceptionId a key identifying the client-related exception
     * @param includeLog Whether to upload a copy of the GWT log with the report.
     */
    @NoAuthRequired
    @NoInitRequired
    String uploadFilesAndGenerateUrlForErrorReport(String userEmail, String errorMessage, Integer exceptionId, boolean includeLog) throws ServiceRuntimeException,
                                                                                                         ServiceException;

    @NoAuthRequired
    @NoInitRequired
    String getSupportEmail() throws ServiceRuntimeException;
}
