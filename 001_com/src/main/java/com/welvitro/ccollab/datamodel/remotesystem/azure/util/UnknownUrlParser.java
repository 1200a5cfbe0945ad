/*
 * Fallback parser chosen when no other format matches. Every getter, including getPart, returns an
 * empty string instead of null. It offers no candidate URLs and keeps the inherited full list of
 * webhook event types.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.util;

import java.util.Collections;
import java.util.List;

public class UnknownUrlParser extends AzureAbstractUrlParser{
    private static UnknownUrlParser instance;

    private UnknownUrlParser() { }

    public static UnknownUrlParser getInstance() {
        if(instance == null) {
            instance = new UnknownUrlParser();
        }
        return instance;
    }

    String toDevOpsFormat(String url) {
        return "";
    }

    String toVisualStudioFormat(String url) {
        return "";
    }

    @Override
    String getConstant() {
        return "";
    }

    @Override
    String getOrgUrl(String url) {
        return "";
    }

    /**
     * With no candidates, azureGitRemoteSystemByRepo can match such a URL only by its exact
     * string.
     */
    public List<String> getPossibleUrls(String url) {
        return Collections.emptyList();
    }

    @Override
    String getHost(String url) {
        return "";
    }

    @Override
    String getOrganization(String url) {
        return "";
    }

    @Override
    String getProject(String url) {
        return "";
    }

    @Override
    String getRepository(String url) {
        return "";
    }

    @Override
    String getOrganizationName(String url) {
        return "";
    }

    @Override
    String getPart(String url, List<UrlPart> pattern, UrlPart patternPart) {
        return "";
    }
}
