package com.welvitro.license;

/**
 * The list of licence codes entered for a company. This build cannot decode licence codes: every
 * code is refused, so no machine ever has licence data.
 */
public class LicenseCodeList {

    private final String companyKey;

    public LicenseCodeList(String companyKey) {
        this.companyKey = companyKey;
    }

    /**
     * @param licenses licence codes, one or more; a blank list adds nothing
     * @throws LicenseDecodingException for every code, since none can be decoded here
     */
    public void addLicenses(String licenses) throws LicenseDecodingException {
        if (licenses != null && licenses.trim().length() > 0) {
            throw new LicenseDecodingException("The license codes for '" + companyKey
                + "' could not be decoded: license decoding is not available in this build.");
        }
    }

    /**
     * @return the licence data for the given node ID, always null since no code is ever decoded
     */
    public LicenseData getLicenseDataForMachine(int nodeId) {
        return null;
    }
}
