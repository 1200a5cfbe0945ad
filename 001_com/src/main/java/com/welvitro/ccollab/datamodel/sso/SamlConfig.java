/*
 * Holds the settings for SAML single sign-on: the service provider and login and logout endpoint
 * URLs, and the X.509 certificate. It also covers how SLO requests are signed and options for
 * taking users' group membership and role from LDAP or from the SAML response. URL setters pass
 * their input through the inherited trimUrl, and the getters for the URLs and the certificate trim
 * again on read. Some getters substitute a default for an unset value while others return null, so
 * callers must know which is which. validateFields checks only the three URLs and the certificate
 * and collects one message per failure.
 */
package com.welvitro.ccollab.datamodel.sso;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvitro.beans.ValidateBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SamlConfig extends SsoConfig {
    public static final Log LOG = LogFactory.getLog(SamlConfig.class);

    private String serviceProvider;
    private String loginEndpoint;
    private String logoutEndpoint;
    private String x509Certificate;
    /**
     * Boxed Booleans stay null until set; enableSignatureInSlo, enableLdapLookup and
     * enableNewGroupsCreation are returned as stored and may be null, while enableSamlLookup and
     * syncUserRole read as FALSE when unset.
     */
    private Boolean enableSignatureInSlo;
    /**
     * Null in the field reads as EMBEDDED through getSignatureType.
     */
    private SamlSignatureType signatureType;
    private Boolean enableLdapLookup;
    /**
     * Has no default: getSamlNameIdFormat returns null until a format is set.
     */
    private SamlNameIdFormat samlNameIdFormat;
    /**
     * This field and memberOfParam are stored and returned unchanged, with no trimming on either
     * side.
     */
    private String usernameParam;
    private Boolean enableSamlLookup;
    private Boolean enableNewGroupsCreation;
    private String regexSamlGroupMapping;
    private String memberOfParam;
    private Boolean syncUserRole;

    @ValidateBean.Label("Service Provider")
    @ValidateBean.Ordering(1)
    @ValidateBean.MaxLength(255)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("The URL of service provider.")
    public void setServiceProvider(String url) {
        this.serviceProvider = trimUrl(url);
    }

    public String getServiceProvider() {
        return serviceProvider == null ? null : serviceProvider.trim();
    }

    @ValidateBean.Label("SSO login endpoint URL")
    @ValidateBean.Ordering(2)
    @ValidateBean.MaxLength(255)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("The URL where to redirect users for single sign-on.")
    public void setLoginEndpoint(String url) {
        this.loginEndpoint = trimUrl(url);
    }

    public String getLoginEndpoint() {
        return loginEndpoint == null ? null : loginEndpoint.trim();
    }

    @ValidateBean.Label("SSO logout endpoint URL")
    @ValidateBean.Ordering(3)
    @ValidateBean.MaxLength(255)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("The URL where to redirect users for single logout.")
    public void setLogoutEndpoint(String url) {
        this.logoutEndpoint = trimUrl(url);
    }

    public String getLogoutEndpoint() {
        return logoutEndpoint == null ? null : logoutEndpoint.trim();
    }

    @ValidateBean.Label("X.509 certificate:")
    @ValidateBean.Ordering(4)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.TextArea
    @ValidateBean.MaxLength(4096)
    @ValidateBean.Description("Public certificate to establish trust between SSO server and Collaborator server.")
    public void setX509Certificate(String x509Certificate) {
        // Stored as given rather than through trimUrl; getX509Certificate trims only the ends, so
        // line breaks inside the certificate text are kept.
        this.x509Certificate = x509Certificate;
    }

    public String getX509Certificate() {
        return x509Certificate == null ? null : x509Certificate.trim();
    }

    @ValidateBean.Optional
    @ValidateBean.Label("Enable Signature in SLO request")
    @ValidateBean.Ordering(5)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("Do you want the SLO request to contain a signature?")
    public void setEnableSignatureInSlo(Boolean enableSignatureInSlo) {
        this.enableSignatureInSlo = enableSignatureInSlo;
    }

    public Boolean isEnableSignatureInSlo() {
        return this.enableSignatureInSlo;
    }

    @ValidateBean.Optional
    @ValidateBean.Label("Signature type")
    @ValidateBean.Ordering(6)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("Embedded used for SLO requests with signature xml attribute (HTTP-POST binding)." +
            " Signature as URL parameter used for SLO request with HTTP-Redirect binding")
    public void setSignatureType(SamlSignatureType signatureType) {
        this.signatureType = signatureType;
    }

    public SamlSignatureType getSignatureType() {
        // Falls back to EMBEDDED when no type was set, so callers never see null; the field itself
        // stays null, so the fallback is applied on every read.
        return Objects.nonNull(this.signatureType) ? this.signatureType : SamlSignatureType.EMBEDDED;
    }

    @ValidateBean.Optional
    @ValidateBean.Label("Enable AD/LDAP group sync")
    @ValidateBean.Ordering(7)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("Do you want to retrieve user membership in groups from the LDAP/Active Directory?")
    public void setEnableLdapLookup(Boolean enableLdapLookup) {
        this.enableLdapLookup = enableLdapLookup;
    }

    public Boolean isEnableLdapLookup() {
        // Returned as stored, so this is null until set and must be null-checked before unboxing.
        return this.enableLdapLookup;
    }

    @ValidateBean.Optional
    @ValidateBean.Label("LDAP NameIDPolicy format")
    @ValidateBean.Ordering(8)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("The format of LDAP NameIDPolicy for Auth requests.")
    public void setSamlNameIdFormat(SamlNameIdFormat samlNameIdFormat) {
        this.samlNameIdFormat = samlNameIdFormat;
    }

    public SamlNameIdFormat getSamlNameIdFormat() {
        return samlNameIdFormat;
    }

    @ValidateBean.Optional
    @ValidateBean.Label("Username parameter")
    @ValidateBean.Ordering(9)
    @ValidateBean.MaxLength(255)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("The LDAP response parameter that contains AD/LDAP username")
    public void setUsernameParam(final String usernameParam) {
        this.usernameParam = usernameParam;
    }

    public String getUsernameParam() {
        return usernameParam;
    }

    @ValidateBean.Optional
    @ValidateBean.Label("Enable SAML group sync")
    @ValidateBean.Ordering(10)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("Do you want to retrieve user membership in groups from the SAML?")
    public void setEnableSamlLookup(Boolean enableSamlLookup) {
        this.enableSamlLookup = enableSamlLookup;
    }

    public Boolean isEnableSamlLookup() {
        // An unset value reads as FALSE, so callers can unbox the result without a null check.
        return Objects.nonNull(enableSamlLookup) ? enableSamlLookup : Boolean.FALSE;
    }

    @ValidateBean.Optional
    @ValidateBean.Label("Allow new group creation")
    @ValidateBean.Ordering(11)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("Do you want to create new groups retrieved from the SAML?")
    public void setEnableNewGroupsCreation(Boolean enableNewGroupsCreation) {
        this.enableNewGroupsCreation = enableNewGroupsCreation;
    }

    public Boolean isEnableNewGroupsCreation() {
        // Returns the raw field, which is null until set; unboxing it then throws
        // NullPointerException.
        return this.enableNewGroupsCreation;
    }

    @ValidateBean.Optional
    @ValidateBean.Label("Automatic group creation filter")
    @ValidateBean.Ordering(12)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("A <a href=\"https://docs.oracle.com/javase/8/docs/api/java/util/regex/Pattern.html#sum\" target=_blank>Java-style</a> regular expression used to filter SAML groups before automatic group creation. Any group name that does not match the pattern will be excluded.")
    public void setRegexSamlGroupMapping(String regexSamlGroupMapping) {
        // Stored unchanged; validateFields does not compile or check this pattern.
        this.regexSamlGroupMapping = regexSamlGroupMapping;
    }

    public String getRegexSamlGroupMapping() {
        return regexSamlGroupMapping;
    }

    @ValidateBean.Optional
    @ValidateBean.Label("MemberOf parameter")
    @ValidateBean.Ordering(13)
    @ValidateBean.MaxLength(255)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("The SAML response parameter that contains user membership in groups")
    public void setMemberOfParam(String memberOfParam) {
        this.memberOfParam = memberOfParam;
    }

    public String getMemberOfParam() {
        return memberOfParam;
    }

    @ValidateBean.Optional
    @ValidateBean.Label("User Role sync")
    @ValidateBean.Ordering(14)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("Do you want to synchronize role attribute from SAML with collaborator user?")
    public void setSyncUserRole(Boolean enableSamlLookup) {
        // The stored value is read back through isSyncUserRole, which turns null into FALSE.
        this.syncUserRole = enableSamlLookup;
    }

    public Boolean isSyncUserRole() {
        return Objects.nonNull(syncUserRole) ? syncUserRole : Boolean.FALSE;
    }

    @Override
    @JsonIgnore
    public List<String> validateFields() {
        // All four checks run, so up to four messages can be returned; an empty list means every
        // checked value passed, and none of the optional settings are examined.
        List<String> errors = new ArrayList<>();

        if (!isValidUrl(getServiceProvider())) {
            errors.add("Service Provider is empty or has wrong format");
        }
        if (!isValidUrl(getLoginEndpoint())) {
            errors.add("SSO login endpoint URL is empty or has wrong format");
        }
        if (!isValidUrl(getLogoutEndpoint())) {
            errors.add("SSO logout endpoint URL is empty or has wrong format");
        }
        // Checks the trimmed certificate, so whitespace around the text cannot affect the format
        // check.
        if (!isCorrectX509CertificateFormat(getX509Certificate())) {
            errors.add("Incorrect x.509 certificate format");
        }
        return errors;
    }
}
