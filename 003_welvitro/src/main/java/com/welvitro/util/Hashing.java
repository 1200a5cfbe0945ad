package com.welvitro.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * MD5 sums, unique ids and salted password hashes, as lower-case hex strings.
 */
public final class Hashing {
	/** The MD5 of no bytes. */
	public static final String MD5_EMPTY = "d41d8cd98f00b204e9800998ecf8427e";

	/** Starts a password hash from {@link #getPasswordHash(String)}; older hashes are MD5 hex. */
	private static final String PASSWORD_HASH_PREFIX = "pbkdf2-sha256:";
	private static final int PASSWORD_HASH_ITERATIONS = 600000;
	private static final SecureRandom RANDOM = new SecureRandom();

	private Hashing() {
	}

	/**
	 * A new random id: 32 hex digits.
	 */
	public static String getGuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String getMD5(byte[] content) {
		MessageDigest md5 = newMD5();
		md5.update(content);
		return getHexFromBytes(md5.digest());
	}

	public static String getMD5(InputStream in) throws IOException {
		return copyAndMD5(in, null);
	}

	/**
	 * The MD5 of the salt's UTF-8 bytes followed by the stream's bytes.
	 */
	public static String getMD5(String salt, InputStream in) throws IOException {
		MessageDigest md5 = newMD5();
		md5.update(salt.getBytes(StandardCharsets.UTF_8));
		return update(md5, in, null, Long.MAX_VALUE);
	}

	/**
	 * The MD5 of the text's UTF-8 bytes.
	 */
	public static String getMD5Ascii(String text) {
		return getMD5(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A salted PBKDF2 (HMAC-SHA256) hash of the password: the prefix "pbkdf2-sha256:", then the
	 * iterations, the random salt and the hash, separated by ':', salt and hash in hex.
	 */
	public static String getPasswordHash(String password) {
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		return PASSWORD_HASH_PREFIX + PASSWORD_HASH_ITERATIONS + ":" + getHexFromBytes(salt) + ":"
				+ getHexFromBytes(pbkdf2(password, salt, PASSWORD_HASH_ITERATIONS));
	}

	/**
	 * True when the password gives the hash: one from {@link #getPasswordHash(String)}, or the MD5
	 * of its UTF-8 bytes as older versions stored it.
	 */
	public static boolean isPasswordHash(String hash, String password) {
		if (!hash.startsWith(PASSWORD_HASH_PREFIX)) {
			return hash.equalsIgnoreCase(getMD5Ascii(password));
		}
		String[] parts = hash.substring(PASSWORD_HASH_PREFIX.length()).split(":");
		return MessageDigest.isEqual(getBytesFromHex(parts[2]), pbkdf2(password, getBytesFromHex(parts[1]), Integer.parseInt(parts[0])));
	}

	private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Copies the stream to out (when not null) and returns the MD5 of what was copied.
	 */
	public static String copyAndMD5(InputStream in, OutputStream out) throws IOException {
		return update(newMD5(), in, out, Long.MAX_VALUE);
	}

	/**
	 * As {@link #copyAndMD5(InputStream, OutputStream)}, for at most length bytes.
	 */
	public static String copyAndMD5(InputStream in, OutputStream out, long length) throws IOException {
		return update(newMD5(), in, out, length);
	}

	private static String update(MessageDigest md5, InputStream in, OutputStream out, long length) throws IOException {
		byte[] buffer = new byte[8192];
		long left = length;
		int read;
		while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) >= 0) {
			md5.update(buffer, 0, read);
			if (out != null) {
				out.write(buffer, 0, read);
			}
			left -= read;
		}
		return getHexFromBytes(md5.digest());
	}

	/**
	 * True for 32 hex digits.
	 */
	public static boolean isValidMd5(String md5) {
		return md5 != null && md5.matches("[0-9a-fA-F]{32}");
	}

	public static String getHexFromBytes(byte[] bytes) {
		return Hex.encodeHexString(bytes);
	}

	/**
	 * Hex digits with the separator between each group of groupSize bytes.
	 */
	public static String getHexFromBytes(byte[] bytes, String separator, int groupSize) {
		StringBuilder result = new StringBuilder(bytes.length * 3);
		for (int k = 0; k < bytes.length; k++) {
			if (k > 0 && k % groupSize == 0) {
				result.append(separator);
			}
			result.append(Character.forDigit((bytes[k] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[k] & 0xF, 16));
		}
		return result.toString();
	}

	public static byte[] getBytesFromHex(String hex) {
		try {
			return Hex.decodeHex(hex.toCharArray());
		} catch (DecoderException e) {
			throw new IllegalArgumentException("Not a hex string: " + hex, e);
		}
	}

	private static MessageDigest newMD5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
