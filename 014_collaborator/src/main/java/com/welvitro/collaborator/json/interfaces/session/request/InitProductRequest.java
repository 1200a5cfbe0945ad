/*
 * Declares get/set pairs for a license type and license codes, both held as plain strings.
 */
package com.welvitro.collaborator.json.interfaces.session.request;

public interface InitProductRequest {

    String getLicenseType();

    void setLicenseType(String licenseType);

    String getLicenseCodes();

    void setLicenseCodes(String licenseCodes);

}
