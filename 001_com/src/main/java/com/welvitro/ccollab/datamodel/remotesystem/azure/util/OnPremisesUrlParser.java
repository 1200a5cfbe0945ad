/*
 * Parser for server URLs that use the same segment layout as the dev.azure.com form but any host.
 * AzureGitUrlUtil chooses it only after the cloud and path-style checks fail. It offers the URL
 * itself as its only candidate and supports a narrower set of webhook event types than the
 * default.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.util;

import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.webhooks.AzureGitWebHookEventType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OnPremisesUrlParser extends AzureAbstractUrlParser{
    private static OnPremisesUrlParser instance;

    private OnPremisesUrlParser() {
    }

    public static OnPremisesUrlParser getInstance() {
        if(instance == null) {
            instance = new OnPremisesUrlParser();
        }
        return instance;
    }

    @Override
    List<UrlPart> getUrlFormat() {
        return Arrays.asList(UrlPart.HOST, UrlPart.ORGANIZATION, UrlPart.PROJECT, UrlPart.GIT, UrlPart.REPOSITORY);
    }

    Boolean myInstance(String url) {
        // Accepts any URL with at least two segments after the scheme, because the host is the
        // first segment and the organization the second.
        return getHost(url) != null && getOrganization(url) != null;
    }

    String getOrgUrl(String url) {
        // The scheme comes from AzureGitUrlUtil.getProtocol, so a URL with no scheme gets "https".
        return AzureGitUrlUtil.getProtocol(url) + "://" + getHost(url) + "/" + getOrganization(url);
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
