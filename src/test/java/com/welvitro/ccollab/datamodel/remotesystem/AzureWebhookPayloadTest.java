/*
 * Builds Azure DevOps service-hook JSON bodies by hand and checks how AzureGitUtil classifies and
 * parses them. defineEventType is given a raw git.pullrequest.updated body, where only the status
 * and the message html differ between cases. A git.push body goes through createPayload and
 * pickEventType, and its branch, head, user and push id are then read through AzureGitPushPayload.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload.AzureGitPushPayload;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload.AzurePayload;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.webhooks.AzureGitWebHookEventType;
import com.welvitro.ccollab.datamodel.remotesystem.azure.util.AzureGitUtil;
import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * An Azure DevOps service hook arrives as JSON; the server picks the event it stands for and reads
 * the branch, head and user from it.
 */
public class AzureWebhookPayloadTest {

    /**
     * Only the status and the message html vary from case to case; the pull request id is always
     * 7.
     */
    private static String pullRequestUpdate(String status, String html) {
        return "{\"eventType\":\"git.pullrequest.updated\",\"message\":{\"text\":\"t\",\"html\":\"" + html + "\"},"
                + "\"resource\":{\"pullRequestId\":7,\"status\":\"" + status + "\"}}";
    }

    /**
     * The body holds a single ref update whose ref and new object id vary; the pusher and the push
     * id stay fixed.
     */
    private static String push(String ref, String newObjectId) {
        return "{\"eventType\":\"git.push\",\"message\":{\"text\":\"pushed\"},\"resource\":{\"pushId\":\"14\","
                + "\"refUpdates\":[{\"name\":\"" + ref + "\",\"oldObjectId\":\"aad331d8d3b131fa9ae03cf5e53965b51942618a\","
                + "\"newObjectId\":\"" + newObjectId + "\"}],"
                + "\"pushedBy\":{\"displayName\":\"Dev One\",\"uniqueName\":\"dev1@example.com\"}}}";
    }

    @Test
    public void pullRequestUpdateIsRefinedByStatusThenMessage() throws IOException {
        // A status of "completed" gives PR_CLOSE even though the html says "reactivated", so the
        // status decides before the message does.
        assertEquals(AzureGitWebHookEventType.PR_CLOSE,
                AzureGitUtil.defineEventType(pullRequestUpdate("completed", "Dev One reactivated pull request 7")));
        // With an active status, "reactivated" gives PR_REOPEN, "approved" gives OTHER and
        // "updated the source branch" gives PR_UPDATE.
        assertEquals(AzureGitWebHookEventType.PR_REOPEN,
                AzureGitUtil.defineEventType(pullRequestUpdate("active", "Dev One reactivated pull request 7")));
        assertEquals(AzureGitWebHookEventType.OTHER,
                AzureGitUtil.defineEventType(pullRequestUpdate("active", "Dev One approved pull request 7")));
        assertEquals(AzureGitWebHookEventType.PR_UPDATE,
                AzureGitUtil.defineEventType(pullRequestUpdate("active", "Dev One updated the source branch")));
    }

    @Test
    public void pushGivesBranchHeadAndUserAndDeleteGivesNoBranch() throws IOException {
        AzurePayload payload = AzureGitUtil.createPayload(push("refs/heads/feature/login", "33b55f7cb7e7e245323987634f960cf4a6e6bc74"));
        assertEquals(AzureGitWebHookEventType.PUSH, AzureGitUtil.pickEventType(payload));
        AzureGitPushPayload pushPayload = (AzureGitPushPayload) payload;
        // The "refs/heads/" prefix is dropped while the slash inside the branch name is kept:
        // "refs/heads/feature/login" becomes "feature/login".
        assertEquals("feature/login", pushPayload.getBranch());
        assertEquals("33b55f7cb7e7e245323987634f960cf4a6e6bc74", pushPayload.getHeadHash());
        // The user is taken from pushedBy's uniqueName, not from its displayName.
        assertEquals("dev1@example.com", pushPayload.getUsername());
        assertEquals("14", pushPayload.getPushId());

        AzureGitPushPayload deleted = (AzureGitPushPayload) AzureGitUtil.createPayload(
                push("refs/heads/old", "0000000000000000000000000000000000000000"));
        assertNull(deleted.getBranch());
    }
}
