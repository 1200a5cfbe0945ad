/*
 * Sends approval and review-link changes for an RTC work item to a REST service under a given
 * host. Each public operation opens a fresh client configuration on that service through one of
 * the get, post, put or delete helpers, which POST the repository URI and credentials. It then
 * builds its request URLs from the identifier the server returns and closes that configuration in
 * a finally block. Calls share only the connection fields set at build time, and each operation
 * gets its own RtcApiClient, so operations do not depend on one another.
 */
package com.welvitro.ccollab.datamodel.remotesystem.rtc;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemApiClient;
import com.welvitro.ccollab.datamodel.remotesystem.rtc.domain.TeamRepositoryConnectionParameters;

import java.io.IOException;
import java.util.List;

public class RtcApi {


    private static final String RTC_WORKITEMS = "/RtcWorkItems/";
    private static final String APPROVALS = "/Approvals/";
    private static final String REVIEW_lINKS = "/ReviewLinks/";
    String teamRepositoryURI;
    public String user;
    public String password;
    private String host;
    private String api;

    private RtcApi(String teamRepositoryURI, String user, String password, String host) {
        this.teamRepositoryURI = teamRepositoryURI;
        this.user = user;
        this.password = password;
        this.host = host;

        api = host + RtcApiClient.CLIENT_CONFIGURATIONS;
    }

    public static RtcApi build(String teamRepositoryURI, String user, String password, String host) {
        return new RtcApi(teamRepositoryURI, user, password, host);
    }

    /**
     * Each helper creates a new client and opens a server-side configuration before it returns. If
     * opening fails, the IOException escapes before the caller's try block, so no close is
     * attempted for a configuration that was never created.
     */
    private RtcApiClient get() throws IOException {
        return new RtcApiClient()
                .getClientConfiguration(host, new TeamRepositoryConnectionParameters(teamRepositoryURI, user, password))
                .method(RemoteSystemApiClient.Method.GET);
    }

    /**
     * The JSON content type is set only for post and put; get and delete set no Content-Type
     * header here.
     */
    private RtcApiClient post() throws IOException {
        return new RtcApiClient()
                .getClientConfiguration(host, new TeamRepositoryConnectionParameters(teamRepositoryURI, user, password))
                .method(RemoteSystemApiClient.Method.POST)
                .header("Content-Type", "application/json; charset=UTF-8");
    }

    private RtcApiClient put() throws IOException {
        return new RtcApiClient()
                .getClientConfiguration(host, new TeamRepositoryConnectionParameters(teamRepositoryURI, user, password))
                .method(RemoteSystemApiClient.Method.PUT)
                .header("Content-Type", "application/json; charset=UTF-8");
    }

    private RtcApiClient delete() throws IOException {
        return new RtcApiClient()
                .getClientConfiguration(host, new TeamRepositoryConnectionParameters(teamRepositoryURI, user, password))
                .method(RemoteSystemApiClient.Method.DELETE);
    }


    public void addApprovals(List<String> approvalNames, int workItemId) throws IOException {
        RtcApiClient apiClient = post();
        try {
            // There is one call to to for each approval name, all on the same client and
            // configuration. An empty list makes no calls but still opens and closes a
            // configuration.
            for (String approvalName : approvalNames) {
                apiClient.withQueryParam("approvalName", approvalName)
                        .to(api + apiClient.getConfigurationTicket() + RTC_WORKITEMS + workItemId + APPROVALS, String.class);
            }
        } finally {
            // Closing in finally releases the server-side configuration even when a request in the
            // loop throws.
            apiClient.closeClientConfiguration();
        }
    }

    public void deleteApprovals(List<String> approvalNames, int workItemId) throws IOException {
        RtcApiClient apiClient = delete();
        try {
            for (String approvalName : approvalNames) {
                apiClient.withQueryParam("approvalName", approvalName)
                        .to(api + apiClient.getConfigurationTicket() + RTC_WORKITEMS + workItemId + APPROVALS, String.class);
            }
        } finally {
            apiClient.closeClientConfiguration();
        }
    }

    public void updateApprovalStates(List<String> approvalNames, int workItemId, int stateIndex) throws IOException {
        RtcApiClient apiClient = put();
        try {
            // Every listed approval gets the same stateIndex, which the caller takes from
            // ApprovalState.
            for (String approvalName : approvalNames) {
                apiClient.withQueryParam("approvalName", approvalName)
                        .withQueryParam("stateIndex", stateIndex)
                        .to(api + apiClient.getConfigurationTicket() + RTC_WORKITEMS + workItemId + APPROVALS, String.class);
            }
        } finally {
            apiClient.closeClientConfiguration();
        }
    }

    public void deleteReviewLink(int reviewId, int workItemId) throws IOException {
        RtcApiClient apiClient = delete();
        try {
            // The review id is appended to the URL as a query string by hand, not through
            // withQueryParam.
            apiClient.to(api + apiClient.getConfigurationTicket() + RTC_WORKITEMS + workItemId + REVIEW_lINKS + "?reviewId=" + reviewId, String.class);
        } finally {
            apiClient.closeClientConfiguration();
        }
    }

    /**
     * Opens and immediately closes a configuration, so it throws RtcApiException if either step
     * gets a status other than 200.
     */
    public void checkConnection() throws IOException {
        RtcApiClient apiClient = get();
        apiClient.closeClientConfiguration();
    }
}
