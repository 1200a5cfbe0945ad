/*
 * Holds the settings for Crowd single sign-on: two URLs, the application name and password used to
 * authenticate to the Crowd server, and optional group-sync options. Each string setter passes its
 * input through the inherited trimUrl before storing it. Each string getter trims again on read,
 * so a caller gets either null or a value without surrounding whitespace. validateFields overrides
 * the SsoConfig hook and reads through those getters, so it checks the trimmed values. It returns
 * one message per failed check, and it never checks the two group-sync settings.
 */
package com.welvitro.ccollab.datamodel.sso;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvitro.beans.ValidateBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CrowdConfig extends SsoConfig {
    public static final Log LOG = LogFactory.getLog(CrowdConfig.class);

    private String openIdURL;
    private String crowdURL;
    private String appName;
    private String appPassword;
    /**
     * Boxed, so it stays null until set; isEnableCrowdGroupMapping returns it unchanged, and a
     * caller that unboxes it while unset gets a NullPointerException.
     */
    private Boolean enableCrowdGroupMapping;
    /**
     * Stored and returned exactly as given, with no trimming, and validateFields does not compile
     * it, so an invalid pattern is accepted here.
     */
    private String regexCrowdGroupMapping;

    @ValidateBean.Label("OpenID endpoint URL")
    @ValidateBean.Ordering(1)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("The URL where to redirect users for single sign-on.")
    public void setOpenIdURL(String url) {
        this.openIdURL = trimUrl(url);
    }

    public String getOpenIdURL() {
        // Trims on every read, so a value stored with surrounding whitespace still comes back
        // without it; null stays null.
        return openIdURL == null ? null : openIdURL.trim();
    }

    @ValidateBean.Label("Crowd server URL")
    @ValidateBean.Ordering(2)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("The URL of Crowd Server.")
    public void setCrowdURL(String url) {
        this.crowdURL = trimUrl(url);
    }

    public String getCrowdURL() {
        return crowdURL == null ? null : crowdURL.trim();
    }

    @ValidateBean.Label("Crowd application name")
    @ValidateBean.Ordering(3)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("The name that Collaborator server will use to authenticate against the Crowd server as a client.")
    public void setAppName(String url) {
        this.appName = trimUrl(url);
    }

    public String getAppName() {
        return appName == null ? null : appName.trim();
    }

    @ValidateBean.Label("Crowd application password")
    @ValidateBean.Ordering(4)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("The password that Collaborator server will use to authenticate against the Crowd server as a client.")
    @ValidateBean.Password
    public void setAppPassword(String url) {
        this.appPassword = trimUrl(url);
    }

    public String getAppPassword() {
        return appPassword == null ? null : appPassword.trim();
    }

    @ValidateBean.Optional
    @ValidateBean.Label("Enable Crowd group sync")
    @ValidateBean.Ordering(5)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("Do you want to retrieve user membership in groups from the Crowd server?")
    public void setEnableCrowdGroupMapping(Boolean enableCrowdGroupMapping) {
        this.enableCrowdGroupMapping = enableCrowdGroupMapping;
    }

    public Boolean isEnableCrowdGroupMapping() {
        return this .enableCrowdGroupMapping;
    }

    @ValidateBean.Optional
    @ValidateBean.Label("Automatic group creation filter")
    @ValidateBean.Ordering(6)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("A <a href=\"https://docs.oracle.com/javase/8/docs/api/java/util/regex/Pattern.html#sum\" target=_blank>Java-style</a> regular expression used to filter Crowd groups before automatic group creation. Any group name that does not match the pattern will be excluded.")
    public void setRegexCrowdGroupMapping(String regexCrowdGroupMapping) {
        this.regexCrowdGroupMapping = regexCrowdGroupMapping;
    }

    public String getRegexCrowdGroupMapping() {
        return regexCrowdGroupMapping;
    }

    @Override
    @JsonIgnore
    public List<String> validateFields() {
        // Every check runs, so the list can hold up to four messages; an empty list means the four
        // required values passed.
        List<String> errors = new ArrayList<>();
        if(!isValidUrl(getOpenIdURL())){
            errors.add("Endpoint URL is empty or has wrong format");
        }
        if(!isValidUrl(getCrowdURL())){
            errors.add("Crowd server URL is empty or has wrong format");
        }
        // StringUtils.isEmpty is true for null or an empty string; because getAppName trims first,
        // a stored name of only spaces reads as "" and is reported here as well.
        if(StringUtils.isEmpty(getAppName())){
            errors.add("Crowd application name is empty.");
        }
        // The password goes through the same trimming getter, so a password of only spaces is
        // reported as empty.
        if(StringUtils.isEmpty(getAppPassword())){
            errors.add("Crowd application password is empty.");
        }

        return errors;
    }
}
