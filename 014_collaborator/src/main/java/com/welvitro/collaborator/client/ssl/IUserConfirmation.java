package com.welvitro.collaborator.client.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface IUserConfirmation {
    /**
     * Callback method to confirm whether the user trusts the certificate chain.
     * You should prompt accordingly with the reason for confirming.
     * This method must block until confirmation is provided by the User.
     * 
     * @param x509Certificates
     * @param customMessage
     * @return True if the user confirms the certificate to be trusted permanently. False otherwise.
     * @throws CertificateException If the user explicitly rejects the certificate chain.
     */
    public boolean confirmCertificateChain(X509Certificate[] x509Certificates, String customMessage)
            throws CertificateException;
}
