/*
 * Parser for URLs whose host has the form organization.visualstudio.com, with the segments host,
 * project, _git, repository. The organization is not a path segment but the first dot-separated
 * label of the host. The parser can rewrite such a URL into the dev.azure.com form, so
 * getPossibleUrls yields that form followed by the lower-cased original.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.util;

import java.util.Arrays;
import java.util.List;

class VisualStudioUrlParser extends AzureAbstractUrlParser{
    private static VisualStudioUrlParser instance;

    private VisualStudioUrlParser() { }

    public static VisualStudioUrlParser getInstance() {
        if(instance == null) {
            instance = new VisualStudioUrlParser();
        }
        return instance;
    }

    /**
     * This override is needed because ORGANIZATION is absent from this format, so the inherited
     * getPart lookup would return null.
     */
    @Override
    String getOrganization(String url) {
        return getOrganizationName(url);
    }

    @Override
    List<UrlPart> getUrlFormat() {
        return Arrays.asList(UrlPart.HOST, UrlPart.PROJECT, UrlPart.GIT, UrlPart.REPOSITORY);
    }

    @Override
    String toDevOpsFormat(String url) {
        return DevOpsUrlParser.getInstance().construct(getOrganizationName(url), getProject(url), getRepository(url));
    }

    @Override
    String toVisualStudioFormat(String url) {
        return url.toLowerCase();
    }

    @Override
    String getConstant() {
        return ".visualstudio.com";
    }

    @Override
    public String getOrganizationName(String url) {
        // The split is on a literal dot, so the host "org.visualstudio.com" gives "org".
        return getHost(url).split("\\.")[0];
    }

    @Override
    public String construct(String org, String project, String repo) {
        return String.format("https://%s.visualstudio.com/%s/_git/%s", org, project, repo);
    }

    /**
     * For example, the host "org.visualstudio.com" leaves ".visualstudio.com" and matches, while
     * "a.org.visualstudio.com" leaves ".org.visualstudio.com" and is rejected.
     */
    Boolean myInstance(String url) {
        // Removing the organization label from the host must leave exactly ".visualstudio.com".
        // Only the leading label is removed.
        return url.contains(getConstant()) && getConstant().equals(getHost(url).substring(getOrganizationName(url).length()));
    }

    /**
     * Keeps only the host and always writes https, so an http URL still yields an https
     * organization URL.
     */
    String getOrgUrl(String url) {
        return String.format("https://%s", getHost(url));
    }

    public List<String> getPossibleUrls(String url) {
        return Arrays.asList(toDevOpsFormat(url), toVisualStudioFormat(url));
    }
}
