/*
 * Passes only if LicenseCode.loadFromRawLicenseData4 throws LicenseDecodingException, both for a
 * made-up code and for an empty list.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welvitro.license.LicenseDecodingException;

import org.junit.Test;

/**
 * Licence codes entered on the server: every code is refused, so no licence is ever granted.
 */
public class LicenseCodeTest {

    @Test
    public void everyLicenseCodeIsRefused() {
        try {
            LicenseCode.loadFromRawLicenseData4("example-company", "ABCD-1234-EFGH-5678", 4660, "host", "system");
            // Reached only when loading returned without throwing.
            fail("a licence code was accepted");
        } catch (LicenseDecodingException expected) {
            // refused while decoding
        }
    }

    @Test
    public void emptyListGrantsNoLicenseForThisServer() {
        try {
            LicenseCode.loadFromRawLicenseData4("example-company", "", 4660, "host", "system");
            fail("an empty licence list was accepted");
        } catch (LicenseDecodingException expected) {
            // Pins the exact message, so an empty list refused for any other reason still fails
            // the test.
            assertEquals("None of the licenses in the list were associated with this server's Node ID.",
                expected.getMessage());
        }
    }
}
