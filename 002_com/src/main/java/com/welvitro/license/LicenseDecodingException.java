package com.welvitro.license;

/**
 * A licence code that cannot be read.
 */
public class LicenseDecodingException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseDecodingException(String message) {
        super(message);
    }
}
