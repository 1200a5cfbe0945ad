/*
 * Builds a readable multi-line summary of an X.509 certificate: subject, issuer, hex serial
 * number, and SHA1 and MD5 fingerprints of its encoded bytes, each on its own line.
 */
package com.welvitro.collaborator.client.ssl;

import com.welvitro.util.Hashing;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public abstract class CertificateUtils {
    public static String getCertificateInformation(X509Certificate certificate) {
        StringBuffer result = new StringBuffer(200);
        try {
            // Encoding comes first, so if it fails no fields are appended and the result is only
            // the error line.
            byte[] certificateBytes = certificate.getEncoded();
            MessageDigest sha1digest = MessageDigest.getInstance("SHA1");
            byte[] shaBytes = sha1digest.digest(certificateBytes);
            // Digest bytes are rendered as hex through Hashing.getHexFromBytes with ':' as
            // separator.
            String shaSignature = Hashing.getHexFromBytes(shaBytes, ":", 1);
            MessageDigest md5digest = MessageDigest.getInstance("MD5");
            byte[] md5Bytes = md5digest.digest(certificateBytes);
            String md5Signature = Hashing.getHexFromBytes(md5Bytes, ":", 1);
            result.append("Subject: " + certificate.getSubjectDN().toString()).append('\n');
            result.append("Issuer: " + certificate.getIssuerDN()).append('\n');
            result.append("Serial Number: "
                    + Hashing.getHexFromBytes(certificate.getSerialNumber().toByteArray())).append(
                    '\n');
            result.append("SHA1 Fingerprint: " + shaSignature).append('\n');
            result.append("MD5 Fingerprint: " + md5Signature).append('\n');
        } catch (CertificateEncodingException cee) {
            result.append("Certificate encoding not valid: " + cee.getMessage());
        } catch (NoSuchAlgorithmException nsae) {
            // A missing digest algorithm is treated as a broken runtime and raised as
            // AssertionError instead of being returned as text.
            throw new AssertionError("MD5 and SHA1 digests not available.  Is JSSE installed?");
        }
        return result.toString();
    }
}
