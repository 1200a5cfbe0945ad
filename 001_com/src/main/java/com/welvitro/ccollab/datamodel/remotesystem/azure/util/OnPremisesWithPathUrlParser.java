/*
 * Parser for on-premises URLs that carry one extra path segment between host and organization,
 * which moves "_git" from index 3 to index 4. It detects this form by locating the "_git" segment.
 * It builds the organization URL including that extra segment, offers the URL as its only
 * candidate, and supports the same reduced webhook types as OnPremisesUrlParser.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.util;

import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.webhooks.AzureGitWebHookEventType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OnPremisesWithPathUrlParser extends AzureAbstractUrlParser{
    private static OnPremisesWithPathUrlParser instance;

    private OnPremisesWithPathUrlParser() { }

    public static OnPremisesWithPathUrlParser getInstance() {
        if(instance == null) {
            instance = new OnPremisesWithPathUrlParser();
        }
        return instance;
    }

    @Override
    List<UrlPart> getUrlFormat() {
        return Arrays.asList(UrlPart.HOST, UrlPart.PATH, UrlPart.ORGANIZATION, UrlPart.PROJECT, UrlPart.GIT, UrlPart.REPOSITORY);
    }

    Boolean myInstance(String url) {
        // Accepts the URL when "_git" is not at the plain layout's position. For example,
        // "host/x/org/proj/_git/repo" has "_git" at 4 rather than 3. The host and organization
        // checks then require at least three segments.
        return gitPartIndex(url) != OnPremisesUrlParser.getInstance().getUrlFormat().indexOf(UrlPart.GIT)
            && getHost(url) != null && getOrganization(url) != null;
    }

    /**
     * Returns the position of the first "_git" segment. When there is none, it returns size + 1,
     * an index past every real segment.
     */
    private int gitPartIndex(String url) {
        String gitPart = "_git";
        String noProtocol = trimProtocol(url);
        List<String> strings = Arrays.asList(noProtocol.split("/"));
        if(strings.contains(gitPart)) {
            return strings.indexOf(gitPart);
        } else {
            return strings.size() + 1;
        }
    }

    String getOrgUrl(String url) {
        // For "host/x/org/..." this gives scheme, "://", then "host/x/org".
        return AzureGitUrlUtil.getProtocol(url) + "://" + getHost(url) + "/" + getPart(url, getUrlFormat(), UrlPart.PATH) + "/" + getOrganization(url);
    }

    public List<String> getPossibleUrls(String url) {
        return Collections.singletonList(url);
    }

    @Override
    public List<AzureGitWebHookEventType> getSupportedWebhookEventTypes() {
        return Arrays.asList(AzureGitWebHookEventType.PR_UPDATE,
                AzureGitWebHookEventType.PUSH,
                AzureGitWebHookEventType.PR_CREATED,
                AzureGitWebHookEventType.WORK_ITEM_DELETED,
                AzureGitWebHookEventType.WORK_ITEM_UPDATED);
    }
}
