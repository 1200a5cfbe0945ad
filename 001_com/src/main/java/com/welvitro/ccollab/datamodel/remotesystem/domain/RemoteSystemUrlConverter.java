/*
 * Normalizes a repository URL and derives a host-plus-owner string and owner/repo names from its
 * path segments. setUrl replaces the parsed URL, and the no-argument constructor leaves it null
 * until setUrl is called.
 */
package com.welvitro.ccollab.datamodel.remotesystem.domain;

import com.welvitro.ccollab.datamodel.remotesystem.utils.RemoteSystemUrlUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.Url;

import java.util.Objects;

public class RemoteSystemUrlConverter {

    protected static final String DASH = "/";

    protected Url url;

    public RemoteSystemUrlConverter() {
    }

    public RemoteSystemUrlConverter(String url) {
        init(url);
    }

    public void setUrl(String url) {
        init(url);
    }

    private void init(String url) {
        // remove only a trailing ".git" suffix.
        url = Strings.removeTrailingSlash(url);
        if (url.endsWith(".git")) {
            url = url.substring(0, url.length() - ".git".length());
        }
        this.url = RemoteSystemUrlUtils.buildUrl(url);
    }


    /**
     * A path of "/org/repo" splits into "", "org" and "repo", so the result is "host/org". An
     * empty path gives just the host, and an unset URL gives "".
     */
    public String getAuthorityAndPath() {
        if (Objects.nonNull(url)) {
            String[] path = url.getPath().split(DASH);

            if (path.length > 1) {
                return url.getHost() + DASH + path[1];
            } else if (path.length == 0 || path[0].isEmpty())
                return url.getHost();
            else
                return path[0];

        }

        return "";

    }

    /**
     * Drops the path's first character, then joins the first two segments, so "/org/repo" gives
     * "org/repo". With fewer than two segments it throws ArrayIndexOutOfBoundsException.
     */
    public String getRepoFullName() {
        String[] path = url.getPath().substring(1).split(DASH);
        return path[0] + DASH + path[1];
    }

    public String getRepoName() {
        String[] path = url.getPath().substring(1).split(DASH);
        return path[1];
    }
}
