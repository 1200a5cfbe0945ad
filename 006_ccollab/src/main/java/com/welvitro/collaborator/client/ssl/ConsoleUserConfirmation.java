/*
 * Prints why the server's certificate is untrusted, then each certificate in the chain, and reads
 * one line from standard input. The first letter of the answer decides: p accepts permanently, t
 * accepts temporarily, and anything else throws CertificateException.
 */
package com.welvitro.collaborator.client.ssl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Asks the user at the console whether to trust a certificate chain: true accepts it permanently,
 * false for this run only, and a rejection throws.
 */
public class ConsoleUserConfirmation implements IUserConfirmation {
    @Override
    public boolean confirmCertificateChain(X509Certificate[] chain, String message)
            throws CertificateException {
        System.out.println("The server's certificate is not trusted: " + message);
        for (X509Certificate certificate : chain) {
            System.out.println(CertificateUtils.getCertificateInformation(certificate));
        }
        System.out.print("(R)eject, accept (T)emporarily, or accept (P)ermanently? ");
        System.out.flush();
        String answer;
        try {
            // readLine blocks until the user ends a line.
            answer = new BufferedReader(new InputStreamReader(System.in)).readLine();
        } catch (IOException e) {
            // A read failure surfaces with the same exception type as a rejection, so callers
            // cannot accept by mistake.
            throw new CertificateException("Could not read the answer: " + e.getMessage());
        }
        // End of input (null) becomes empty and so is rejected; trimming and lowercasing make "
        // Perm" into "perm", which accepts permanently.
        answer = answer == null ? "" : answer.trim().toLowerCase();
        if (answer.startsWith("p")) {
            return true;
        }
        if (answer.startsWith("t")) {
            return false;
        }
        throw new CertificateException("User rejected certificate.  Original issue: " + message);
    }
}
