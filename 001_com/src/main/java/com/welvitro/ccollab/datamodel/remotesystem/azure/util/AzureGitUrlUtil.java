/*
 * Static entry point that picks a parser for an Azure repository URL and delegates to it.
 * createLink tests the two cloud formats first, then the two on-premises forms, and falls back to
 * a parser that answers with empty strings. The getters, validate, the organization URL and the
 * webhook type lookup all go through that choice. azureGitRemoteSystemByRepo uses the parser's
 * alternative spellings of a URL to find a registered remote system.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.util;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.webhooks.AzureGitWebHookEventType;
import com.welvitro.util.Strings;

import java.util.List;

public class AzureGitUrlUtil {

    public static String getHost(String url) {
        return createLink(url).getHost(url);
    }

    public static String getOrganization(String url) {
        return createLink(url).getOrganization(url);
    }

    public static String getProject(String url) {
        return createLink(url).getProject(url);
    }

    public static String getRepository(String url) {
        return createLink(url).getRepository(url);
    }

    public static String getProtocol(String url) {
        return !Strings.isNullOrEmpty(url) && url.startsWith("http://") ? "http" : "https";
    }

    /**
     * The order matters. The plain on-premises test needs only a host and an organization segment,
     * so it would also accept cloud URLs and URLs with an extra path segment; it must therefore
     * run after the more specific tests.
     */
    private static AzureAbstractUrlParser createLink(String url) {
        if(DevOpsUrlParser.getInstance().myInstance(url)) {
            return DevOpsUrlParser.getInstance();
        } else if(VisualStudioUrlParser.getInstance().myInstance(url)) {
            return VisualStudioUrlParser.getInstance();
        } else if(OnPremisesWithPathUrlParser.getInstance().myInstance(url)) {
            return OnPremisesWithPathUrlParser.getInstance();
        } else if(OnPremisesUrlParser.getInstance().myInstance(url)) {
            return OnPremisesUrlParser.getInstance();
        } else {
            return UnknownUrlParser.getInstance();
        }
    }

    /**
     * Returns an empty string when the URL passes. Otherwise it returns a message for the first
     * missing piece, checking organization, then repository, then project.
     */
    public static String validate(String url) {
        if(url == null) {
            return "Unknown URL format";
        }
        AzureAbstractUrlParser link = createLink(url);
        if(link.getOrganizationName(url) == null) {
            return "No org name found";
        } else if(link.getRepository(url) == null) {
            return "No repository name found in the URL";
        } else if(link.getProject(url) == null) {
            return "No project name found in the URL found";
        }
        return "";
    }

    public static String getHostAndOrg(String url) {
        return createLink(url).getOrgUrl(url);
    }

    /**
     * Lower-casing happens before the parser is chosen, so matching and every candidate the parser
     * builds from the URL are lower case.
     */
    public static List<String> getPossibleUrls(String url) {
        url = url.toLowerCase();
        AzureAbstractUrlParser link = createLink(url);
        return link.getPossibleUrls(url);
    }

    /**
     * An exact match on the given string wins. Otherwise each candidate spelling is tried in the
     * order the parser lists it. Any exception while building or checking candidates yields null,
     * as does finding no match.
     */
    public static RemoteSystem azureGitRemoteSystemByRepo(String repo, Engine engine) {
        RemoteSystem remoteSystem = engine.remoteSystemByRepo(repo);
        if(remoteSystem != null) {
            return remoteSystem;
        }

        try {
            List<String> possibleUrls = AzureGitUrlUtil.getPossibleUrls(repo);
            for (String url : possibleUrls) {
                remoteSystem = engine.remoteSystemByRepo(url);
                if (remoteSystem != null) {
                    return remoteSystem;
                }
            }
        }catch (Exception ex){
            return null;
        }

        return remoteSystem;
    }

    public static List<AzureGitWebHookEventType> supportedWebhookType(String url){
        return createLink(url).getSupportedWebhookEventTypes();
    }
}
