/*
 * Parser for URLs whose host segment is exactly dev.azure.com, laid out as host, organization,
 * project, _git, repository. It can rewrite such a URL into the visualstudio.com form.
 * getPossibleUrls therefore yields the lower-cased URL itself followed by its equivalent in the
 * other cloud format.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.util;

import java.util.Arrays;
import java.util.List;

class DevOpsUrlParser extends AzureAbstractUrlParser{
    private static DevOpsUrlParser instance;

    private DevOpsUrlParser() { }

    public static DevOpsUrlParser getInstance() {
        if(instance == null) {
            instance = new DevOpsUrlParser();
        }
        return instance;
    }

    @Override
    List<UrlPart> getUrlFormat() {
        return Arrays.asList(UrlPart.HOST, UrlPart.ORGANIZATION, UrlPart.PROJECT, UrlPart.GIT, UrlPart.REPOSITORY);
    }

    String toDevOpsFormat(String url) {
        return url.toLowerCase();
    }

    String toVisualStudioFormat(String url) {
        url = url.toLowerCase();
        // The organization taken from the second path segment becomes the first host label in the
        // visualstudio.com form.
        return VisualStudioUrlParser.getInstance().construct(getOrganizationName(url), getProject(url), getRepository(url));
    }

    String getConstant() {
        return "dev.azure.com";
    }

    public String getOrganizationName(String url) {
        return getOrganization(url.toLowerCase());
    }

    @Override
    public String construct(String org, String project, String repo) {
        return String.format("https://dev.azure.com/%s/%s/_git/%s", org, project, repo);
    }

    /**
     * The substring test is a quick filter; the first segment must also equal the constant
     * exactly, so a URL that merely mentions dev.azure.com later in its path is rejected.
     */
    Boolean myInstance(String url) {
        return url.contains(getConstant()) && getHost(url).equals(getConstant());
    }

    String getOrgUrl(String url) {
        return String.format("https://dev.azure.com/%s", getOrganization(url));
    }

    public List<String> getPossibleUrls(String url) {
        return Arrays.asList(toDevOpsFormat(url), toVisualStudioFormat(url));
    }
}
