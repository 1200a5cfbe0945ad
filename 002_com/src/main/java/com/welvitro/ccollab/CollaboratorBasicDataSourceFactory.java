/*
 * Tomcat DBCP data source factory that, once the parent has built a BasicDataSource from the JNDI
 * resource attributes, swaps an encoded password for its clear text before the pool uses it. A
 * three-character prefix picks the decoding: "$1$" is plain Base64, while "$2$" and "$3$" are AES
 * with 128- and 256-bit keys that getKey derives by hashing a fixed key phrase.
 * encodeDataSourcePassword produces the "$2$" and "$3$" forms that decodeDataSourcePassword
 * reverses. main is a console prompt that prints such a value for pasting into the resource
 * configuration.
 */
package com.welvitro.ccollab;

import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.Context;
import javax.naming.Name;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;
import org.apache.tomcat.dbcp.dbcp2.BasicDataSourceFactory;

public class CollaboratorBasicDataSourceFactory extends BasicDataSourceFactory {

    private static final Log log = LogFactory.getLog(CollaboratorBasicDataSourceFactory.class);

    /**
     * Both encoding and decoding hash this phrase into the AES key, so a stored value decodes only
     * if the same phrase was used to encode it.
     */
    private static final String keyphrase = "KEYPHRASE_PLACEHOLDER";

    /**
     * Delegates construction to the parent, then rewrites the password in place; a password with
     * none of the three prefixes is left as configured, untrimmed.
     */
    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environments)
            throws SQLException
    {
        Object dsObj = super.getObjectInstance(obj, name, nameCtx, environments);
        if (null != dsObj) {
            log.debug("dsObj is not null");
            BasicDataSource ds = (BasicDataSource) dsObj;
            if (!Strings.isNullOrEmpty(ds.getPassword())) {
                // Trimming here lets a prefixed value survive stray whitespace in the
                // configuration; the prefix checks and decoding both use this trimmed copy.
                String dsPassword = ds.getPassword().trim();
                log.debug("dsPassword is present");
                if (dsPassword.startsWith("$1$")) {
                    log.debug("base64 format");
                    // substring(3) drops the prefix and the remaining Base64 is read as UTF-8, so
                    // "$1$cGFzcw==" becomes "pass".
                    ds.setPassword(new String(Base64.decodeBase64(dsPassword.substring(3).getBytes()), StandardCharsets.UTF_8));
                }
                else if (dsPassword.startsWith("$2$")) {
                    log.debug("aes128 format");
                    ds.setPassword(decodeDataSourcePassword(dsPassword, "aes128"));
                }
                else if (dsPassword.startsWith("$3$")) {
                    log.debug("aes256 format");
                    ds.setPassword(decodeDataSourcePassword(dsPassword, "aes256"));
                }
            }
        }
        else {
            log.warn("got a null datasource object!");
        }
        return dsObj;
    }

    /**
     * Derives the AES key by truncating a digest of the key phrase to bits/8 bytes: for 128 bits
     * the 20-byte SHA-1 hash is cut to 16 bytes, and for 256 bits all 32 bytes of SHA-256 are
     * used.
     */
    private static SecretKeySpec getKey(int bits) {
        if (bits!=128 && bits!=256)
            throw new IllegalArgumentException("Presently, only 128 and 256 bit keys are supported.");
        int bytes = bits / 8;
        MessageDigest digest = null;
        try {
            if( bits == 128 )
                digest = MessageDigest.getInstance("SHA-1");
            else
                digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            log.fatal(e.getMessage(), e);
            e.printStackTrace();
        }
        digest.update(keyphrase.getBytes());
        return new SecretKeySpec(digest.digest(), 0, bytes, "AES");
    }

    /**
     * An unrecognized format name falls back to 128 bits. Every checked failure is logged and
     * swallowed, so the caller then receives the empty string in ret instead of an exception.
     */
    public static String decodeDataSourcePassword(String dsPassword, String encodingFormat) {
        Cipher cipher = null;
        int bits = 0;
        String ret = "";

        try {                    
            switch (encodingFormat.toLowerCase()) {
                case "aes256":
                    cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    bits = 256;
                    break;
                case "aes128":
                    cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    bits = 128;
                    break;
                default:
                    log.warn("Unrecognized cipher spec in CollaboratorJNDIRealm, defaulting to aes128: "+encodingFormat);                    
                    cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    bits = 128;
                    break;
            }
        } catch (NoSuchAlgorithmException e) {
            log.fatal(e.getMessage(), e);
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            log.fatal(e.getMessage(), e);
            e.printStackTrace();
        }

        try {
            if( cipher != null )
                cipher.init(Cipher.DECRYPT_MODE,getKey(bits));
        } catch (InvalidKeyException e) {
            log.fatal(e.getMessage(), e);
            e.printStackTrace();
        } catch ( Exception e) {
            log.fatal(e.getMessage(), e);
            e.printStackTrace();
        }

        // The first three characters are assumed to be the prefix; getObjectInstance only calls
        // this after matching "$2$" or "$3$".
        byte[] encodedPassword = Base64.decodeBase64(dsPassword.substring(3).getBytes());

        try {
            if( cipher != null )
                ret = new String(cipher.doFinal(encodedPassword));
        } catch (IllegalBlockSizeException e) {
            log.fatal(e.getMessage(), e);
            e.printStackTrace();
        } catch (BadPaddingException e) {
            log.fatal(e.getMessage(), e);
            e.printStackTrace();
        }

        return ret;
    }

    
    /**
     * The result is the prefix followed by Base64 of the ciphertext. If the cipher cannot be set
     * up or doFinal fails, only the bare prefix comes back. For example, a 4-byte password pads to
     * one 16-byte block, giving 24 Base64 characters after "$2$".
     */
    public static String encodeDataSourcePassword(String cleartextPassword, String encodingFormat) {
        Cipher cipher = null;
        int bits = 0;
        String ret = "";

        try {                    
            switch (encodingFormat.toLowerCase()) {
                case "aes256":
                    cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    bits = 256;
                    // The prefix written here must match the branch in getObjectInstance that
                    // decodes with the same key size: "$3$" goes with 256 bits and "$2$" with 128.
                    ret = "$3$";
                    break;
                case "aes128":
                    cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    bits = 128;    
                    ret = "$2$";                
                    break;
                default:
                    log.warn("Unrecognized cipher spec in CollaboratorJNDIRealm, defaulting to aes128: "+encodingFormat);                    
                    cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    bits = 128;                    
                    ret = "$2$";                
                    break;            }
        } catch (NoSuchAlgorithmException e) {
            log.fatal(e.getMessage(), e);
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            log.fatal(e.getMessage(), e);
            e.printStackTrace();
        }

        try {
            if( cipher != null )
                cipher.init(Cipher.ENCRYPT_MODE,getKey(bits));
        } catch (InvalidKeyException e) {
            log.fatal(e.getMessage(), e);
            e.printStackTrace();
        } catch ( Exception e) {
            log.fatal(e.getMessage(), e);
            e.printStackTrace();
        }

        try {
            if( cipher != null )
                ret += new String(Base64.encodeBase64(cipher.doFinal(cleartextPassword.getBytes())) ,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.fatal(e.getMessage(), e);
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            log.fatal(e.getMessage(), e);
            e.printStackTrace();
        } catch (BadPaddingException e) {
            log.fatal(e.getMessage(), e);
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * Accepts no arguments and reads the password and format interactively. Only "aes128" and
     * "aes256" are accepted, so the fallback branch in the encoder is not reached from the prompt
     * unless reading fails.
     */
    public static void main(String[] args) {
        String rawPassword = "";
        String encodingFormat = "";
        if (args.length==0) {
            System.out.println("Cleartext password?");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                rawPassword = in.readLine().trim();

                System.out.println("Encoding format? (presently supported: aes128, aes256)");
                encodingFormat = in.readLine().trim();
                
                if( !( encodingFormat.equals("aes128") || encodingFormat.equals("aes256")) ) {
                    System.err.println("Unrecognized format \""+encodingFormat+"\", exiting.");
                    System.exit(1);
                }
            } catch (IOException e) {
                // On an IOException the empty defaults remain, so the encoder falls back to 128
                // bits and the printed value encodes an empty password.
                e.printStackTrace();
            }
        }
        else {
            System.err.println("Please execute this command without arguments and follow the prompts.");
            System.exit(1);
        }
        System.out.println("Encoded password:");
        System.out.println(encodeDataSourcePassword(rawPassword,encodingFormat));
    }
}
