/*
 * Turns an Azure webhook JSON body into a typed payload and then into an event type. createPayload
 * chooses the target class by searching the raw text for an eventType marker and defaults to the
 * pull request payload. pickEventType then refines pull request updates by looking at the pull
 * request state and the message HTML. defineEventType chains the two steps.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload.AzureGitPullRequestCommentedPayload;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload.AzureGitPullRequestPayload;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload.AzureGitPushPayload;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload.AzurePayload;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload.AzureWorkItemDeletePayload;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload.AzureWorkItemUpdatePayload;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.webhooks.AzureGitWebHookEventType;
import com.welvitro.ccollab.datamodel.remotesystem.utils.RemoteSystemUtil;

import java.io.IOException;

public class AzureGitUtil {

    /**
     * The markers are matched as raw substrings, so they depend on the JSON having no whitespace
     * around the colon. The push and comment markers also require a trailing comma. The work-item
     * markers have no closing quote, so any eventType beginning with "workitem.update" or
     * "workitem.delete" matches.
     */
    private static final String PUSH_EVENT_STRING = "\"eventType\":\"git.push\",";
    private static final String COMMENT_ON_PR_EVENT = "\"eventType\":\"ms.vss-code.git-pullrequest-comment-event\",";
    private static final String WORK_ITEM_UPDATE_EVENT = "\"eventType\":\"workitem.update";
    private static final String WORK_ITEM_DELETE_EVENT = "\"eventType\":\"workitem.delete";
    public static final ObjectMapper MAPPER = RemoteSystemUtil.MAPPER;

    /**
     * Any body that matches none of the markers, including every other pull request event, is
     * parsed as a pull request payload. Jackson's IOException propagates to the caller.
     */
    public static AzurePayload createPayload(String json) throws IOException {
        if(json.contains(PUSH_EVENT_STRING)) {
            return MAPPER.readValue(json, AzureGitPushPayload.class);
        } else if (json.contains(COMMENT_ON_PR_EVENT)) {
            return MAPPER.readValue(json, AzureGitPullRequestCommentedPayload.class);
        } else if (json.contains(WORK_ITEM_UPDATE_EVENT)) {
            return MAPPER.readValue(json, AzureWorkItemUpdatePayload.class);
        } else if (json.contains(WORK_ITEM_DELETE_EVENT)) {
            return MAPPER.readValue(json, AzureWorkItemDeletePayload.class);
        } else {
            return MAPPER.readValue(json, AzureGitPullRequestPayload.class);
        }
    }

    public static AzureGitWebHookEventType pickEventType(AzurePayload payload) {
        // Only a pull request payload whose reported type is PR_UPDATE is refined; every other
        // payload keeps its own event type.
        if(payload instanceof AzureGitPullRequestPayload && AzureGitWebHookEventType.PR_UPDATE.equals(payload.getEventType())) {
            AzureGitPullRequestPayload pullRequestPayload = (AzureGitPullRequestPayload) payload;
            // The checks run in order and the first hit wins, so a closed pull request counts as
            // PR_CLOSE even if its message also says reactivated or approved.
            if (pullRequestPayload.getPullRequest() != null && pullRequestPayload.getPullRequest().isClosed()) {
                return AzureGitWebHookEventType.PR_CLOSE;
            }
            if (pullRequestPayload.getMessages() != null && pullRequestPayload.getMessages().getHtml().contains(" reactivated ")) {
                return AzureGitWebHookEventType.PR_REOPEN;
            }
            // The surrounding spaces in " reactivated " and " approved " keep longer words from
            // matching. An approval update is reported as OTHER rather than PR_UPDATE.
            if (pullRequestPayload.getMessages() != null && pullRequestPayload.getMessages().getHtml().contains(" approved ")) {
                return AzureGitWebHookEventType.OTHER;
            }
            return AzureGitWebHookEventType.PR_UPDATE;
        } else {
            return payload.getEventType();
        }
    }

    public static AzureGitWebHookEventType defineEventType(String payloadJson) throws IOException {
        return pickEventType(createPayload(payloadJson));
    }

}
