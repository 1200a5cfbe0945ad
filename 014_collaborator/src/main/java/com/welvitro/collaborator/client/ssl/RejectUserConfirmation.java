/*
 * Confirmation callback that rejects every certificate chain by throwing CertificateException, so
 * prompting never adds trust.
 */
package com.welvitro.collaborator.client.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class RejectUserConfirmation implements IUserConfirmation {
    @Override
    public boolean confirmCertificateChain(X509Certificate[] chain, String message)
            throws CertificateException {
        throw new CertificateException();
    }
}
