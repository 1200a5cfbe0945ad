/*
 * Bean wrapping one link's href, read and written through its accessors.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

public class AzureGitLink {
    private String href;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
