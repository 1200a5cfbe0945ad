/*
 * Models one service hook subscription: a "tfs" publisher, an HTTP-request consumer, and two
 * string maps. The publisher map holds project and repository; the consumer map holds the callback
 * URL and message settings. The four-argument constructor fills both maps, and getters read the
 * ids and URL back out of them. belongsToRemoteSystem and toBeDeleted compare those values with
 * given ids and a URL to pick out existing subscriptions.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.webhooks;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemWebhook;

import java.util.HashMap;
import java.util.Map;

public class AzureGitWebhook implements RemoteSystemWebhook {
  private String id;
  private String publisherId = "tfs";
  private AzureGitWebHookEventType eventType;
  private String consumerId = "webHooks";
  private String consumerActionId = "httpRequest";
  private Map<String, String> consumerInputs = new HashMap<String, String>();
  private Map<String, String> publisherInputs = new HashMap<String, String>();
  private Status status;

  public AzureGitWebhook(AzureGitWebHookEventType eventType, String projectId, String repositoryId,
                         String callbackUri) {
    // Event type must be set before setRepositoryId runs, because that method reads it; with
    // eventType still null the repository would always be stored.
    setEventType(eventType);
    setRepositoryId(repositoryId);
    setProjectId(projectId);
    setCallbackUri(callbackUri);

    consumerInputs.put("detailedMessagesToSend", "none");
    // The value is null for PR_REOPEN and OTHER; HashMap stores the null value without complaint.
    consumerInputs.put("messagesToSend", eventType.getMessageType());
  }

  /**
   * Leaves eventType, id and status null and both maps empty, with only the field-initialized
   * defaults set.
   */
  public AzureGitWebhook() {
  }

  private void setCallbackUri(String callbackUri) {
    consumerInputs.put("url", callbackUri);
  }

  public String getPublisherId() {
    return publisherId;
  }

  public void setPublisherId(String publisherId) {
    this.publisherId = publisherId;
  }

  public AzureGitWebHookEventType getEventType() {
    return eventType;
  }

  public void setEventType(AzureGitWebHookEventType eventType) {
    this.eventType = eventType;
  }

  public String getConsumerId() {
    return consumerId;
  }

  public void setConsumerId(String consumerId) {
    this.consumerId = consumerId;
  }

  public String getConsumerActionId() {
    return consumerActionId;
  }

  public void setConsumerActionId(String consumerActionId) {
    this.consumerActionId = consumerActionId;
  }

  public Map<String, String> getConsumerInputs() {
    return consumerInputs;
  }

  public void setConsumerInputs(Map<String, String> consumerInputs) {
    this.consumerInputs = consumerInputs;
  }

  public Map<String, String> getPublisherInputs() {
    return publisherInputs;
  }

  public void setPublisherInputs(Map<String, String> publisherInputs) {
    this.publisherInputs = publisherInputs;
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  @JsonIgnore
  public void setProjectId(String projectId) {
    publisherInputs.put("projectId", projectId);
  }

  @JsonIgnore
  public void setRepositoryId(String repositoryId) {
    // Work item subscriptions cover a whole project, so no "repository" key is written.
    // getRepositoryId then returns null, which the second branch of toBeDeleted relies on.
    if (!AzureGitWebHookEventType.WORK_ITEM_DELETED.equals(this.eventType) && !AzureGitWebHookEventType.WORK_ITEM_UPDATED.equals(this.eventType)) {
      publisherInputs.put("repository", repositoryId);
    }
  }

  @JsonIgnore
  public String getProjectId() {
    return publisherInputs.get("projectId");
  }

  @JsonIgnore
  public String getRepositoryId() {
    return publisherInputs.get("repository");
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getConsumerUrl() {
    // consumerInputs can become null through setConsumerInputs, so it is checked before the
    // lookup.
    if (consumerInputs != null) {
      return consumerInputs.get("url");
    }
    return null;
  }

  @Override
  public boolean isActive() {
    return Status.ENABLED.equals(this.status);
  }

  public boolean belongsToRemoteSystem(String projectId, String repositoryId, String urlExternal) {
    // All three stored values must be non-null and equal to the arguments, and the type must be in
    // allOfType. A work item hook with no repository, or a null eventType, therefore never
    // matches.
    return getProjectId() != null && getRepositoryId() != null && getConsumerUrl() != null
        && getProjectId().equals(projectId) && getRepositoryId().equals(repositoryId)
        && getConsumerUrl().equals(urlExternal) && AzureGitWebHookEventType.allOfType().contains(eventType);
  }

  /**
   * Only ENABLED makes isActive return true; the other four states all count as inactive.
   */
  private enum Status {
    @JsonProperty("enabled") ENABLED,
    @JsonProperty("disabledByInactiveIdentity") DISABLED_BY_INACTIVE_IDENTITY,
    @JsonProperty("disabledBySystem") DISABLED_BY_SYSTEM,
    @JsonProperty("disabledByUser") DISABLED_BY_USER,
    @JsonProperty("onProbation") ON_PROBATION
  }

  // Matches either a repository-bound hook or a project-wide work item hook (no repository)
  public boolean toBeDeleted(String projectId, String repoId, String consumerUrl) {
    // projectId and consumerUrl must be non-null because equals is called on them. Example: a
    // WORK_ITEM_UPDATED hook with no "repository" key matches through the second branch whatever
    // repoId is passed.
    return getConsumerUrl() != null && consumerUrl.equals(getConsumerUrl()) &&
        projectId.equals(getProjectId()) && ((repoId != null && repoId.equals(getRepositoryId()) &&
        AzureGitWebHookEventType.allOfType().contains(eventType)) || (getRepositoryId() == null &&
        AzureGitWebHookEventType.workItemEvents().contains(eventType)));
  }
}
