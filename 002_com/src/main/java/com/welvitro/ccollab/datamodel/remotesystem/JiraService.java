/*
 * Creates issues on a JIRA server for review participants and pushes later review phase and
 * participant changes to the issue already linked to a review, using the REST API v2 over
 * commons-httpclient with basic authentication. Every public operation first calls
 * checkConfiguration, which deserializes the JSON config of the first JIRA remote-system record
 * and returns null when there is none or parsing fails. Creation builds one issue document per
 * user and POSTs it through setJiraIssueFields, then records the returned id and key through the
 * engine. Updates read the review's stored issue id, resolve custom field keys by display name
 * with getReviewCustomFieldMap, and PUT a "fields" object.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraLegacyConfigJson;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JiraService {
  private static final Log LOG = LogFactory.getLog(JiraService.class);
  /**
   * Returned by createJiraTicket when no configuration loads or when a failure carries an empty
   * message.
   */
  private final String JIRA_ERROR_MASSAGE = "Unable to create a new JIRA item.\nThe specified JIRA server was not found (most likely, the URL is incorrect).\nLog in as Admin, go to Admin > Remote System Integration and\n check your JIRA configuration properties.";

  public JiraService() {
  }

  /**
   * Returns null when every issue was created. Otherwise it returns the message of the most recent
   * failure, even if users after it succeeded, because errorMsg is never cleared.
   */
  public String createJiraTicket(Review review, String project, int[] userIds, String externalUrl) {
    JiraLegacyConfigJson config = checkConfiguration(review.getEngine());
    String errorMsg = null;
    if(config != null) {
      // One authenticated client is shared by the requests for all users.
      HttpClient client = config.getBaseAuthenticationClient(config.getUsername(), config.getPassword());

      for(int userId : userIds) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode mainNode = mapper.createObjectNode();

        ObjectNode fieldsNode = mapper.createObjectNode();
        mainNode.put("fields", fieldsNode);

        ObjectNode projectNode = mapper.createObjectNode();
        // The project key is upper-cased in place, so later iterations see the same value. A null
        // project is written as a null key.
        if(project != null) {
          project = project.toUpperCase();
        }
        projectNode.put("key", project);
        fieldsNode.put("project", projectNode);

        fieldsNode.put("summary", "Collaborator Review: " + review.getTitle());

        // With externalUrl U and review id 42, the first line reads "Review U/ui#review:id=42 is
        // waiting for your participation", followed by the review overview.
        StringBuilder description = new StringBuilder();
        description.append("Review ");
        description.append(externalUrl);
        description.append("/ui#review:id=");
        description.append(review.getId());
        description.append(" is waiting for your participation");
        description.append("\n");
        description.append(review.getOverview());
        fieldsNode.put("description", description.toString());

        ObjectNode issueTypeNode = mapper.createObjectNode();
        issueTypeNode.put("name", config.getIssueType());
        fieldsNode.put("issuetype", issueTypeNode);

        ObjectNode assigneeNode = mapper.createObjectNode();
        User user = review.getEngine().loadEngineObjectById(User.class, userId);
        Map<Integer, String> remoteMapping = user.getEngine().getUserRemoteUserMapping(user, null);
        // The assignee is the user's mapped remote name for this remote system id when it exists
        // and is non-empty, and the local login otherwise.
        if(remoteMapping.containsKey(config.getRemoteSystemId()) && !StringUtils.isEmpty(remoteMapping.get(config.getRemoteSystemId()))) {
          assigneeNode.put("name", remoteMapping.get(config.getRemoteSystemId()));
        } else {
          assigneeNode.put("name", user.getLogin());
        }
        fieldsNode.put("assignee", assigneeNode);

        try {
          // A null issue id makes setJiraIssueFields POST a new issue. The response must carry
          // "id" and "key", which link the issue to this user and review.
          String response = setJiraIssueFields(client, config, mapper, mainNode, null);
          JsonNode respNode = mapper.readTree(response);
          // JIRA returns the id as text. A non-numeric id throws here and is reported like any
          // other failure.
          int issueId = Integer.valueOf(respNode.get("id").asText());
          String issueKey = respNode.get("key").asText();
          review.getEngine().jiraAssignmentCreate(userId, review.getId(), issueId, issueKey, config.getRemoteSystemId());
        } catch(Exception e) {
          LOG.error(e);
          errorMsg = e.getMessage();
          // A failure without a message ends the loop, so the remaining users get no issue.
          if(StringUtils.isEmpty(errorMsg)) {
            return JIRA_ERROR_MASSAGE;
          }
        }
      }
    } else {
      errorMsg = JIRA_ERROR_MASSAGE;
    }

    return errorMsg;
  }

  public void updateReviewPhase(Review review, Phase newPhase) {
    JiraLegacyConfigJson config = checkConfiguration(review.getEngine());
    // Runs only when the config explicitly enables phase updates and the review already has a
    // linked issue id.
    if(config != null && config.isUpdateReviewPhase() != null && config.isUpdateReviewPhase() == Boolean.TRUE) {
      String jiraIssueId = getJiraIssueId(review);
      if(!Strings.isNullOrEmpty(jiraIssueId)) {
        HttpClient client = config.getBaseAuthenticationClient(config.getUsername(), config.getPassword());
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode mainNode = mapper.createObjectNode();

        ObjectNode fieldsNode = mapper.createObjectNode();
        mainNode.put("fields", fieldsNode);

        // Custom field keys are looked up by display name on every call, so each update costs one
        // GET before the PUT.
        Map<String, String> reviewCustomFieldNames = getReviewCustomFieldMap(client, config, jiraIssueId);
        fieldsNode.put(reviewCustomFieldNames.get("Review Phase"), newPhase.getName());

        try {
          setJiraIssueFields(client, config, mapper, mainNode, jiraIssueId);
        } catch(Exception e) {
          // Failures are only logged, so the trigger that called this method is not interrupted.
          LOG.error(e);
        }
      }
    }
  }

  public void updateParticipants(Review review) {
    JiraLegacyConfigJson config = checkConfiguration(review.getEngine());
    if(config != null && config.isUpdateReviewParticipants() != null && config.isUpdateReviewParticipants() == Boolean.TRUE) {
      String jiraIssueId = getJiraIssueId(review);
      if(!Strings.isNullOrEmpty(jiraIssueId)) {
        // Display names are joined in assignment order, for example "Ann, Bob", and replace the
        // whole field value.
        StringBuilder participants = new StringBuilder();
        for(Assignment assignment : review.getAllAssignments()) {
          if(participants.length() != 0) {
            participants.append(", ");
          }
          participants.append(assignment.getUser().getDisplayName());
        }

        HttpClient client = config.getBaseAuthenticationClient(config.getUsername(), config.getPassword());
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode mainNode = mapper.createObjectNode();

        ObjectNode fieldsNode = mapper.createObjectNode();
        mainNode.put("fields", fieldsNode);

        Map<String, String> reviewCustomFieldNames = getReviewCustomFieldMap(client, config, jiraIssueId);
        fieldsNode.put(reviewCustomFieldNames.get("Review Participants"), participants.toString());

        try {
          setJiraIssueFields(client, config, mapper, mainNode, jiraIssueId);
        } catch(Exception e) {
          LOG.error(e);
        }
      }
    }
  }

  /**
   * A null issue id sends a POST to /rest/api/2/issue/ to create an issue. A non-null id sends a
   * PUT to /rest/api/2/issue/{id} to update it. The response body is returned for status 200, 201
   * or 202, and every other status throws.
   */
  private String setJiraIssueFields(HttpClient client, JiraLegacyConfigJson config, ObjectMapper mapper, ObjectNode mainNode, String jiraIssueId) throws Exception {
    String response = "";
    if(mainNode == null) throw new IllegalArgumentException();
    String url = config.getCleanUrl() + "/rest/api/2/issue/" + (jiraIssueId != null ? jiraIssueId : "");
    HttpMethod updateJiraIssueFields = null;
    if(jiraIssueId == null) {
      updateJiraIssueFields = new PostMethod(url);
    } else {
      updateJiraIssueFields = new PutMethod(url);
    }
    try {
      String jsonString = mapper.writeValueAsString(mainNode);
      StringRequestEntity requestEntity = new StringRequestEntity(jsonString, "application/json", "UTF-8");
      ((EntityEnclosingMethod)updateJiraIssueFields).setRequestEntity(requestEntity);

      int status = client.executeMethod(updateJiraIssueFields);
      // The body is read before the status is checked so the error branches can use it.
      response = ((EntityEnclosingMethod)updateJiraIssueFields).getResponseBodyAsString();
      if(status == HttpStatus.SC_ACCEPTED || status == HttpStatus.SC_CREATED || status == HttpStatus.SC_OK) {
        // Success: the response body is returned to the caller
      } else if(status == HttpStatus.SC_BAD_REQUEST) {
        // On 400, each value of the "errors" object becomes one line, with its first letter
        // upper-cased when it is longer than one character, so "field is required" becomes "Field
        // is required".
        JsonNode respNode = mapper.readTree(response);
        JsonNode errorNode = respNode.get("errors");
        Iterator<JsonNode> errorMessageIter = errorNode.elements();
        StringBuilder errorBuilder = new StringBuilder();
        errorBuilder.append("Unable to create a new JIRA item.\n");
        errorBuilder.append("Error message from JIRA server:\n");
        while(errorMessageIter.hasNext()) {
          String errorMessage = errorMessageIter.next().asText();
          if(errorMessage != null && errorMessage.length() > 1) {
            errorMessage = Character.toUpperCase(errorMessage.charAt(0)) + errorMessage.substring(1);
          }
          errorBuilder.append(errorMessage);
          errorBuilder.append("\n");
        }
        throw new Exception(errorBuilder.toString());
      } else if(status == HttpStatus.SC_UNAUTHORIZED) {
        StringBuilder errorBuilder = new StringBuilder();
        errorBuilder.append("Unable to create new JIRA item. An authorization error occurred.\n");
        errorBuilder.append("The specified JIRA user's name or password is invalid, or\n");
        errorBuilder.append("the user has no permissions for creating new items in JIRA.\n");
        errorBuilder.append("Log in as Admin, go to Admin > Remote System Integration and\n");
        errorBuilder.append("check the user name and password in your JIRA configuration properties.");
        throw new Exception(errorBuilder.toString());
      } else {
        // Any other status uses the raw body as the message. An empty body leads createJiraTicket
        // to return its fixed message instead.
        throw new Exception(response);
      }
    } finally {
      // The connection is released whether the request succeeded or threw.
      if (updateJiraIssueFields != null) {
        ((EntityEnclosingMethod)updateJiraIssueFields).releaseConnection();
      }
    }
    return response;
  }

  /**
   * Maps the display names "Review Id", "Review Phase" and "Review Participants" to the field keys
   * JIRA reports for the issue through expand=names. It never throws: request or parse errors are
   * logged and an empty or partial map comes back.
   */
  private Map<String, String> getReviewCustomFieldMap(HttpClient client, JiraLegacyConfigJson config, String jiraIssueId) {
    String url = config.getCleanUrl() + "/rest/api/2/issue/" + jiraIssueId + "?expand=names";
    HttpMethod getFieldNames = new GetMethod(url);
    Map<String, String> reviewCustomFieldMap = new HashMap<String, String>();
    try {
      int status = client.executeMethod(getFieldNames);
      if(status == HttpStatus.SC_ACCEPTED || status == HttpStatus.SC_CREATED || status == HttpStatus.SC_OK) {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode node;
        node = mapper.readTree(((GetMethod)getFieldNames).getResponseBodyAsString());
        // findValue returns the first "names" field found anywhere in the response tree.
        JsonNode names = node.findValue("names");
        Iterator<Map.Entry<String, JsonNode>> iter = names.fields();
        while(iter.hasNext()) {
          Map.Entry<String, JsonNode> entry = iter.next();
          String value = entry.getValue().asText();
          // A names entry "customfield_1": "Review Phase" yields the map entry "Review Phase" ->
          // "customfield_1".
          if("Review Id".equals(value)) {
            reviewCustomFieldMap.put("Review Id", entry.getKey());
          }
          if("Review Phase".equals(value)) {
            reviewCustomFieldMap.put("Review Phase", entry.getKey());
          }
          if("Review Participants".equals(value)) {
            reviewCustomFieldMap.put("Review Participants", entry.getKey());
          }
        }
      } else {
        LOG.warn(((GetMethod)getFieldNames).getResponseBodyAsString());
      }
    } catch(Exception e) {
      LOG.error(e);
    } finally {
      if (getFieldNames != null) {
        ((GetMethod)getFieldNames).releaseConnection();
      }
      // The return sits in finally, so the caller always receives the map, empty when the request
      // or parsing failed.
      if(reviewCustomFieldMap.isEmpty()) {
        LOG.warn("Review Custom fields were not found for issue with id " + jiraIssueId);
      }
      return reviewCustomFieldMap;
    }
  }

  /**
   * Public so other code can check whether JIRA is configured. A null result means no record
   * exists or its config failed to deserialize.
   */
  public JiraLegacyConfigJson checkConfiguration(Engine engine) {
    List<RemoteSystem> remoteSystemList = engine.remoteSystemsFind(1, RemoteSystemToken.JIRA.name());
    if(remoteSystemList.isEmpty()) {
      LOG.debug("JIRA Remote System instance is absent in DB");
    } else {
      // Only the first record is used when several exist.
      if(remoteSystemList.size() > 1) {
        LOG.warn("JIRA Remote System has several configurations in DB");
      }
      ObjectMapper mapper = JsonRpcUtils.createObjectMapper();
      JiraLegacyConfigJson jiraConfigJson = null;
      try {
        RemoteSystem remoteSystem = remoteSystemList.get(0);
        jiraConfigJson = mapper.readValue(remoteSystem.getConfig(), JiraLegacyConfigJson.class);
        // The remote-system id is kept on the config because assignment creation and user-name
        // mapping are keyed by it.
        jiraConfigJson.setRemoteSystemId(remoteSystem.getId());
      } catch (Exception e) {
        LOG.error(e);
      }
      return jiraConfigJson;
    }
    return null;
  }

  /**
   * Returns the stored id unchanged, even when it is null or empty. Callers skip the update in
   * that case, and the warning here records why.
   */
  private String getJiraIssueId(Review review) {
    String jiraId = review.getJiraIssueId();
    if(Strings.isNullOrEmpty(jiraId)) {
      LOG.warn(new StringBuilder().append("The Review with ID ").append(review.getId())
              .append(" does not have a JIRA ticket Id. If the review was automatically generated, make sure you are using the ")
              .append("latest plug-in release compatible with the server.").toString());
    }
    return jiraId;
  }
}
