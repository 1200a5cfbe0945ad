/*
 * Base class for the Azure URL parsers. A subclass supplies getUrlFormat, the ordered list of path
 * segments it expects, and the shared getters cut a URL into slash-separated segments and pick the
 * segment at the matching position. The non-abstract hooks return empty defaults (an empty list,
 * an empty string or false) until a subclass overrides them. Each subclass must supply getOrgUrl
 * and getPossibleUrls.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.util;

import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.webhooks.AzureGitWebHookEventType;

import java.util.Collections;
import java.util.List;

abstract class AzureAbstractUrlParser{
    List<UrlPart> getUrlFormat() {
        return Collections.emptyList();
    }

    String toDevOpsFormat(String url) {
        return "";
    }

    String toVisualStudioFormat(String url) {
        return "";
    }

    String getConstant() {
        return "";
    }

    String getHost(String url) {
        return getPart(url, getUrlFormat(), UrlPart.HOST);
    }

    String getOrganization(String url) {
        return getPart(url, getUrlFormat(), UrlPart.ORGANIZATION);
    }

    String getProject(String url) {
        return getPart(url, getUrlFormat(), UrlPart.PROJECT);
    }

    String getRepository(String url) {
        return getPart(url, getUrlFormat(), UrlPart.REPOSITORY);
    }

    String getOrganizationName(String url) {
        return "";
    }

    /**
     * Finds the part's position in the pattern and returns the segment at that position in the URL
     * with its scheme removed. It returns null when the pattern lacks the part or the URL has too
     * few segments. For example, with HOST, ORGANIZATION, PROJECT, GIT, REPOSITORY, the path
     * "host/org/proj/_git/repo" gives "proj" for PROJECT.
     */
    String getPart(String url, List<UrlPart> pattern, UrlPart patternPart) {
        String noProtocol = trimProtocol(url);
        String[] parts = noProtocol.split("/");
        int index = pattern.indexOf(patternPart);
        if(parts.length > index && index >= 0) {
            return parts[index];
        } else{
            return null;
        }
    }

    /**
     * Keeps only the text after the first "://", so a URL without a scheme passes through
     * unchanged.
     */
    protected String trimProtocol(String url) {
        if(url.contains("://")) {
            url = url.substring(url.indexOf("://") + 3); //remove "http://" or "https://" string
        }
        return url;
    }

    String construct(String org, String project, String repo) {
        return "";
    }

    Boolean myInstance(String url){
        return false;
    }

    abstract String getOrgUrl(String url);

    public abstract List<String> getPossibleUrls(String url);

    public List<AzureGitWebHookEventType> getSupportedWebhookEventTypes() {
        return AzureGitWebHookEventType.allOfType();
    }
}
