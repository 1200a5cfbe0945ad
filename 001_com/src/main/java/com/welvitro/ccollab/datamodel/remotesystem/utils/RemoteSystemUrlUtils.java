/*
 * Turns repository URLs into other forms: the authority-and-path part of a remote system's
 * repository, a parsed Url object, and a case-insensitive comparison of two repositories' full
 * names. A plain regex decides whether a string has a scheme before it is handed to a converter.
 * Bitbucket Server repositories use their own converter, and all other tokens use the generic one.
 */
package com.welvitro.ccollab.datamodel.remotesystem.utils;

import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketServerUrlConverter;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemUrlConverter;
import com.welvitro.util.Url;

import java.net.MalformedURLException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteSystemUrlUtils {
    private static final Log log = LogFactory.getLog(RemoteSystemUrlUtils.class);
    /**
     * The whole string must start with a scheme made of characters other than colon and slash,
     * followed by "://".
     */
    private static final Pattern PROTOCOL_URL_PATTERN = Pattern.compile("([^:/]+://).*");

    private RemoteSystemUrlUtils() {}

    /**
     * Null or empty repositories give an empty string. A value without a scheme, such as
     * "host/repo", is returned unchanged rather than parsed.
     */
    public static String getAuthorityAndPath(RemoteSystem remoteSystem) {
        String url = remoteSystem.getRepo();

        if (url == null || url.isEmpty()) {
            return "";
        }

        if (!isValidUrl(url)) {
            return url;
        }

        return Objects.equals(remoteSystem.getToken(), RemoteSystemToken.BITBUCKET_SERVER.name())
                ? new BitbucketServerUrlConverter(url).getAuthorityAndPath()
                : new RemoteSystemUrlConverter(url).getAuthorityAndPath();
    }

    /**
     * Malformed input is logged and turned into null, so every caller must check for null.
     */
    public static Url buildUrl(String url) {
        try {
            return new Url(url);
        } catch (MalformedURLException e) {
            log.error(e.getMessage(), e);
        }

        return null;
    }

    private static boolean isValidUrl(String url) {
        Matcher matcher = PROTOCOL_URL_PATTERN.matcher(url);
        return matcher.matches();
    }

    /**
     * Each URL is set on a converter from the remote system and its parsed full name is read back.
     * The two names are then compared in lower case, so "Org/Repo" and "org/repo" count as equal.
     */
    public static boolean repoFullNamesEqual(RemoteSystem remoteSystem, String url1, String url2)
            throws RemoteSystemIntegrationException {

        RemoteSystemUrlConverter url1Converter = remoteSystem.getUrlConverter();
        url1Converter.setUrl(url1);
        RemoteSystemUrlConverter url2Converter = remoteSystem.getUrlConverter();
        url2Converter.setUrl(url2);

        return Objects.equals(url1Converter.getRepoFullName().toLowerCase(),
                url2Converter.getRepoFullName().toLowerCase());
    }
}
