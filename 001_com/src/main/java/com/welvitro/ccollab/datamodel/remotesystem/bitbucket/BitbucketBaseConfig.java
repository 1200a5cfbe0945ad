/*
 * Holds the branch filters and the pull-request auto-close choice shared by Bitbucket connection
 * settings, and leaves the repository name and user to subclasses. The ValidateBean annotations on
 * the setters mark the three editable fields as optional and give them labels and display order.
 * The two branch fields also get a 1000-character limit. Getters return the stored values
 * unchanged, and isValidUrl gives subclasses a syntax-only URL check.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.datamodel.remotesystem.PrRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.service.UsernameConfig;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BitbucketBaseConfig extends PrRemoteSystemConfig implements UsernameConfig {

    private static final Log log = LogFactory.getLog(BitbucketBaseConfig.class);

    /**
     * Raw text from the settings form, kept exactly as entered; nothing here splits it into
     * separate branches.
     */
    private String branch;
    private String branchToIgnorePushes;
    /**
     * Stays null until set, because the field has no default action.
     */
    private BitbucketAutoClose autoClose;

    @Override
    @ValidateBean.Optional
    @ValidateBean.Label(value = "Branches to track")
    @ValidateBean.MaxLength(1000)
    @ValidateBean.Ordering(4)
    @ValidateBean.ClientAffinity(includes = {ValidateBean.ClientAffinity.Client.SERVER})
    public void setBranch(String branch) {
        this.branch = branch;
    }

    @Override
    public String getBranch() {
        return branch;
    }

    @Override
    @ValidateBean.Optional
    @ValidateBean.Label(value = "Ignore pushes for branches")
    @ValidateBean.MaxLength(1000)
    @ValidateBean.Ordering(5)
    @ValidateBean.ClientAffinity(includes = {ValidateBean.ClientAffinity.Client.SERVER})
    public void setBranchToIgnorePushes(String branchToIgnorePushes) {
        this.branchToIgnorePushes = branchToIgnorePushes;
    }

    @Override
    public String getBranchToIgnorePushes() {
        return branchToIgnorePushes;
    }

    @ValidateBean.Optional
    @ValidateBean.Label(value = "When review canceled/deleted/rejected")
    @ValidateBean.Ordering(7)
    @ValidateBean.ClientAffinity(includes = {ValidateBean.ClientAffinity.Client.SERVER})
    @ValidateBean.Description(value = "Action on pull request when review is canceled / deleted / rejected.")
    public void setAutoClose(BitbucketAutoClose autoClose) {
        this.autoClose = autoClose;
    }

    public BitbucketAutoClose getAutoClose() {
        return this.autoClose;
    }

    @Override
    abstract public String getRepoName();

    @Override
    abstract public String getUser();

    @JsonIgnore
    protected boolean isValidUrl(String urlStr) {
        try {
            new URL(urlStr);
            return true;
        } catch (MalformedURLException ex) {
            return false;
        }
    }
}
