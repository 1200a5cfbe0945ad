/*
 * Talks to a JIRA server through its version 2 REST API for the shared work-item flow. The
 * constructor reads URL and credentials from the configuration once, and each request goes through
 * a new JiraApiClient that authenticates before its method is chosen. Linking a review posts a
 * remote link to the issue and records the returned link id on the JiraIssue. Updates and removals
 * address a link under the issue by the relation's ref and remote id. Issues are read with summary
 * and status only, new issues are built from external issue data, and project keys can be listed
 * for setup.
 */
package com.welvitro.ccollab.datamodel.remotesystem.jira;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.client.unversioned.IExternalIssueData;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemApiClient;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.WorkItemProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.WorkItemRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.dao.DatabaseWrapper;
import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.WorkItem;
import com.welvitro.ccollab.datamodel.remotesystem.jira.domain.JiraIssue;
import com.welvitro.ccollab.datamodel.remotesystem.jira.domain.JiraIssueCreate;
import com.welvitro.ccollab.datamodel.remotesystem.jira.domain.JiraProject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Links reviews to JIRA issues through the server's REST API: each linked review becomes a remote
 * link of the issue, keyed by the review's web link.
 */
public class JiraProcessor extends WorkItemProcessor {
    /**
     * Path appended to the configured base URL in every request this class builds.
     */
    private static final String API = "/rest/api/2";

    /**
     * URL and credentials are read once in the constructor, so later configuration changes need a
     * new processor.
     */
    private final String url;
    private final String username;
    private final String password;

    public JiraProcessor(RemoteSystemConfig config, Engine engine) {
        // The config must be both a JiraConfigJson and a WorkItemRemoteSystemConfig, or one of the
        // two casts throws ClassCastException.
        JiraConfigJson jiraConfig = (JiraConfigJson) config;
        this.url = jiraConfig.getCleanUrl();
        this.username = jiraConfig.getUsername();
        this.password = jiraConfig.getPassword();
        // rsConfig, dbWrapper and remoteSystemToken are inherited fields, set here for the code of
        // WorkItemProcessor.
        this.rsConfig = (WorkItemRemoteSystemConfig) config;
        this.dbWrapper = new DatabaseWrapper(engine);
        this.remoteSystemToken = RemoteSystemToken.JIRA;
    }

    private JiraApiClient client(RemoteSystemApiClient.Method method) {
        // authenticate runs before method, and method turns on preemptive sending; with a new
        // client per request, no request state carries over to the next.
        return new JiraApiClient().authenticate(username, password).method(method);
    }

    /**
     * Keys of all projects on the server, comma-separated.
     */
    public String serverJiraProjects() throws RemoteSystemIntegrationException {
        // With projects ABC and XYZ this gives "ABC,XYZ"; a server with no projects gives an empty
        // result.
        return loadProjectKeys(url, username, password);
    }

    /**
     * A network failure is reported as a RemoteSystemIntegrationException too.
     */
    static String loadProjectKeys(String url, String username, String password) throws RemoteSystemIntegrationException {
        try {
            List<JiraProject> projects = new JiraApiClient().authenticate(username, password)
                    .method(RemoteSystemApiClient.Method.GET).toList(url + API + "/project", JiraProject.class);
            return projects.stream().map(JiraProject::getKey).collect(Collectors.joining(","));
        } catch (RemoteSystemIntegrationException e) {
            // A RemoteSystemIntegrationException passes through unchanged, so only other
            // IOExceptions are wrapped with the URL and their message.
            throw e;
        } catch (IOException e) {
            throw new RemoteSystemIntegrationException("Cannot load JIRA projects from " + url + ": " + e.getMessage());
        }
    }

    @Override
    protected void performAction() throws IOException {
        // A GET of the current user whose answer is not read; it succeeds only when the URL and
        // credentials reach the API, and any failure comes out as the IOException.
        client(RemoteSystemApiClient.Method.GET).to(url + API + "/myself", null);
    }

    @Override
    protected List<String> appendStatusErrors(int responseCode, String message, List<String> errors) {
        // 401 and 403 both mean the credentials were refused, and every other code gets the
        // generic text; message is not read, and the given list is filled and returned.
        switch (responseCode) {
            case 401:
            case 403:
                errors.add("Failed to authorize user");
                break;
            case 404:
                errors.add("JIRA REST API was not found at the specified URL");
                break;
            default:
                errors.add("Something went wrong");
                break;
        }
        return errors;
    }

    /**
     * Adds a remote link to the review on the issue and returns the issue with the link's id.
     */
    @Override
    protected WorkItem addWorkItemLink(WorkItem workItem, Review review) throws RemoteSystemIntegrationException {
        // Items of another system are not linked here; null tells the caller nothing was created.
        if (!(workItem instanceof JiraIssue)) {
            return null;
        }
        try {
            // Of the answer to the POST, only the new link's id is kept, stored on the issue.
            RemoteLink link = client(RemoteSystemApiClient.Method.POST)
                    .withBody(remoteLink(review))
                    .to(remoteLinksUrl(workItem.getId()), RemoteLink.class);
            ((JiraIssue) workItem).setLinkId(link.getId());
            return workItem;
        } catch (IOException e) {
            throw new RemoteSystemIntegrationException("Can't create remote system link for work item #" + workItem.getId());
        }
    }

    @Override
    protected void removeRemoteSystemLink(RemoteSystemReviewRelation remoteSystemItem) throws IOException {
        // The ref is used as the issue key and the remote id as the link id: ref ABC-7 and id 10
        // give <url>/rest/api/2/issue/ABC-7/remotelink/10.
        client(RemoteSystemApiClient.Method.DELETE)
                .to(remoteLinksUrl(remoteSystemItem.getRef()) + "/" + remoteSystemItem.getRemoteId(), null);
    }

    /**
     * Rewrites the link so its title follows the review's current title and phase.
     */
    @Override
    protected void updateWorkItemLink(RemoteSystemReviewRelation remoteSystemItem) throws IOException {
        // Sends the same body shape as link creation, so the globalId stays the review's web link
        // while the title is rebuilt.
        client(RemoteSystemApiClient.Method.PUT)
                .withBody(remoteLink(remoteSystemItem.getReview()))
                .to(remoteLinksUrl(remoteSystemItem.getRef()) + "/" + remoteSystemItem.getRemoteId(), null);
    }

    /**
     * Creates an issue and returns its key.
     */
    @Override
    public String createExternalDefect(Engine engine, IExternalIssueData external) throws Exception {
        // The project goes as an object holding its key and the issue type as one holding its
        // name, next to summary, description and the extra required fields.
        JiraIssueCreate fields = new JiraIssueCreate(new JiraIssueCreate.KeyObject(external.getProject()),
                new JiraIssueCreate.NameObject(external.getIssueType()), external.getSummary(),
                external.getDescription(), external.getRequiredFields());
        // The create endpoint takes the issue's fields under a single "fields" member.
        Map<String, Object> body = Collections.singletonMap("fields", fields);
        // The answer is read as RemoteLink because it carries both id and key; the key, such as
        // ABC-8, is what the caller gets.
        RemoteLink created = client(RemoteSystemApiClient.Method.POST).withBody(body).to(url + API + "/issue", RemoteLink.class);
        return created.getKey();
    }

    @Override
    protected WorkItem loadWorkItem(String id) {
        try {
            // Only summary and status are requested for the issue.
            JiraIssue issue = client(RemoteSystemApiClient.Method.GET)
                    .withQueryParam("fields", "summary,status")
                    .to(url + API + "/issue/" + id, JiraIssue.class);
            // The id the caller passed is stored on the issue as given.
            issue.setIssueId(id);
            return issue;
        } catch (IOException e) {
            // A missing issue, a refused login and a network error all end here as null, so the
            // caller sees them the same way.
            return null;
        }
    }

    @Override
    protected void validateWorkItem(String id) {
        // No validation: loadWorkItem finds whether the issue exists.
    }

    private String remoteLinksUrl(String issueKey) {
        // For issue ABC-7 this gives <url>/rest/api/2/issue/ABC-7/remotelink.
        return url + API + "/issue/" + issueKey + "/remotelink";
    }

    private static Map<String, Object> remoteLink(Review review) {
        // Both the object's url and the link's globalId are the review's web link; a review with
        // id 42 titled Fix login gets the title "Review #42: Fix login (" plus its phase's enum
        // name and ")".
        Map<String, Object> object = new HashMap<>();
        object.put("url", review.getWebLink());
        object.put("title", "Review #" + review.getId() + ": " + review.getTitle() + " (" + review.getPhase().name() + ")");
        Map<String, Object> link = new HashMap<>();
        link.put("globalId", review.getWebLink());
        link.put("object", object);
        return link;
    }

    /**
     * Answer to a create request: the new object's id, and for issues also its key.
     */
    static class RemoteLink {
        private Integer id;
        private String key;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }

    /**
     * Sends the credentials with every request, and reads list answers as JSON arrays.
     */
    static class JiraApiClient extends RemoteSystemApiClient<JiraApiClient> {
        @Override
        public JiraApiClient method(Method method) {
            // Preemptive mode is set again whenever the method is set, so every client from
            // client() has it.
            super.method(method);
            setPreemptive(true);
            return this;
        }

        @Override
        public <T> List<T> toList(String url, Class<T> type) throws IOException {
            return parseList(makeCall(url), type);
        }
    }
}
