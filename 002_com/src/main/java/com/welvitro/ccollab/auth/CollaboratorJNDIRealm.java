/*
 * Decodes the LDAP connection password given to a Tomcat JNDI realm. setConnectionPassword chooses
 * a decoding from a three-character prefix, and sends both AES prefixes to decodeRealmPassword.
 * That method builds an AES/ECB/PKCS5Padding cipher keyed through getKey, which hashes a fixed
 * phrase with SHA. Cipher and padding errors are logged rather than rethrown, and leave the result
 * empty.
 */
package com.welvitro.ccollab.auth;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.catalina.realm.JNDIRealm;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CollaboratorJNDIRealm extends JNDIRealm {

	private static final Log log = LogFactory.getLog(CollaboratorJNDIRealm.class);
	
	private static final String keyphrase = 
		"KEYPHRASE_PLACEHOLDER";
	
	/**
	 * The key is cut from the digest. For 128 bits it takes the first 16 of SHA-1's 20 bytes, and
	 * for 256 bits all 32 bytes of SHA-256.
	 */
	private static SecretKeySpec getKey(int bits) {
		
		if (bits != 128 && bits != 256) {
			throw new IllegalArgumentException("Presently, only 128 and 256 bit keys are supported.");
		}
		
		int bytes = bits / 8;
		MessageDigest sha = null;
		try{
			if (bits == 128) {
				sha = MessageDigest.getInstance("SHA-1");
			} else {
				sha = MessageDigest.getInstance("SHA-256");
			}
		}catch (NoSuchAlgorithmException e){
			log.fatal(e.getMessage(), e);
			e.printStackTrace();
		}
		// getBytes uses the platform default charset, so the derived key follows that charset.
		sha.update(keyphrase.getBytes());
		return new SecretKeySpec(sha.digest(), 0, bytes, "AES");
	}
	
	/**
	 * realmPassword must hold a three-character prefix, which is skipped before Base64 decoding.
	 * encodingFormat is matched case-insensitively, and unknown values fall back to aes128 with a
	 * warning.
	 */
	public static String decodeRealmPassword(String realmPassword, String encodingFormat) {
		Cipher c = null;
		int bits = 0;
		String ret = "";
		
		try {
			switch(encodingFormat.toLowerCase()) {
				case "aes256":
					c = Cipher.getInstance("AES/ECB/PKCS5Padding");
					bits = 256;
					break;
				case "aes128":
					c = Cipher.getInstance("AES/ECB/PKCS5Padding");
					bits = 128;
					break;
				default:
					log.warn("Unrecognized cipher spec in CollaboratorJNDIRealm, defaulting to aes128: " + encodingFormat);
					c = Cipher.getInstance("AES/ECB/PKCS5Padding");
					bits = 128;
			}
		} catch(NoSuchAlgorithmException e) {
			log.fatal(e.getMessage(), e);
			e.printStackTrace();
		} catch(NoSuchPaddingException e) {
			log.fatal(e.getMessage(), e);
			e.printStackTrace();
		}

		try {
			if(c != null)
				c.init(Cipher.DECRYPT_MODE, getKey(bits));
		} catch(InvalidKeyException e) {
			log.fatal(e.getMessage(), e);
			e.printStackTrace();
		} catch(Exception e){
			log.fatal(e.getMessage(), e);
			e.printStackTrace();
		}
		
		//trim off the special characters that Collab normally adds to the
		//beginning of an AES password, which in this case acts as an identifier
		byte[] encodedPassword = Base64.decodeBase64(realmPassword.substring(3).getBytes());
		
		// ret stays empty when no cipher was created, or when doFinal rejects the block size or
		// padding.
		try {
			if(c != null)
				ret = new String(c.doFinal(encodedPassword));	
		}catch(IllegalBlockSizeException e){
			log.fatal(e.getMessage(), e);
			e.printStackTrace();
		}catch(BadPaddingException e){
			log.fatal(e.getMessage(), e);
			e.printStackTrace();
		}
		
		return ret;
	}
	
	
    /**
	 * Overridden to add support for an additional prefix "$3$", which represents a strong-ish AES key encrypted
	 * LDAP connection password.
	 */
	@Override
	public void setConnectionPassword(String connectionPassword) {
		// ldapPass starts empty, so a null, blank or undecodable input is stored as an empty
		// password.
		String ldapPass = "";
		String pass = "";
		
		if(connectionPassword != null)
			pass = connectionPassword.trim();

        // Any other non-empty value is stored as given, trimmed. For example, "$1$YWJj" decodes as
        // plain Base64 to "abc".
        if(!pass.equals("")) {			
        	
			log.debug("raw ldap password received");
			if(pass.startsWith("$1$")) {
				log.debug("base64 format");
				try {
					ldapPass = new String(Base64.decodeBase64(pass.substring(3).getBytes()), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					log.fatal(e.getMessage(), e);
					e.printStackTrace();
				}
			}
			else if(pass.startsWith("$2$")) {
				//AES-128, key derived from the fixed key phrase
				log.debug("aes format");
				ldapPass = decodeRealmPassword(pass, "aes128");
			}
			else if(pass.startsWith("$3$")) {
				//AES-256, key derived from the same key phrase
				ldapPass = decodeRealmPassword(pass, "aes256");
			}
			else
				ldapPass = pass;
		} else
			log.warn("empty connection password?");

		log.debug("setting connectionPassword");
		// The inherited field is assigned directly instead of through the superclass setter, so
		// the decoded text is what the realm uses.
		this.connectionPassword = ldapPass;
	}
}
