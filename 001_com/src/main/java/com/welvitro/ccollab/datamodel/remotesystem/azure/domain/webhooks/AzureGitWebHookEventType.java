/*
 * Maps the event type strings of an Azure DevOps service hook subscription to constants. Each
 * constant carries the messagesToSend value used when a subscription is built for it, and the
 * static lists group the types that subscription matching accepts.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.webhooks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum AzureGitWebHookEventType {
  @JsonProperty("git.push")                               PUSH("none"),
  @JsonProperty("git.pullrequest.created")                PR_CREATED("none"),
  /**
   * PR_UPDATE is the only type asking for "html" messages; every other named type asks for "none".
   */
  @JsonProperty("git.pullrequest.updated")                PR_UPDATE("html"),
  @JsonProperty("git.pullrequest.merged")                 PR_CLOSE("none"),
  @JsonProperty("ms.vss-code.git-pullrequest-comment-event") PR_COMMENTED("none"),
  @JsonProperty("workitem.updated")                       WORK_ITEM_UPDATED("none"),
  @JsonProperty("workitem.deleted")                       WORK_ITEM_DELETED("none"),
  /**
   * These two have no JSON name and a null message type, and they appear in neither list below.
   */
  PR_REOPEN(null), OTHER(null);

  private String messageType;

  AzureGitWebHookEventType(String messageType) {
    this.messageType = messageType;
  }

  public static List<AzureGitWebHookEventType> workItemEvents() {
    return Arrays.asList(WORK_ITEM_DELETED, WORK_ITEM_UPDATED);
  }

  public String getMessageType() {
    return messageType;
  }

  /**
   * Leaves out PR_CLOSE, PR_REOPEN and OTHER, so subscriptions of those types never pass the
   * allOfType checks in AzureGitWebhook.
   */
  public static List<AzureGitWebHookEventType> allOfType() {
    return Arrays.asList(PUSH, PR_CREATED, PR_UPDATE, PR_COMMENTED, WORK_ITEM_UPDATED, WORK_ITEM_DELETED);
  }
}
