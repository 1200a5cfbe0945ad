/*
 * Splits a version's stored content into lines, either by automatic encoding detection or with a
 * given charset, and holds only the version it reads from.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.io.MultiEncodingReader;
import com.welvitro.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public final class VersionImplHelper {
	private final Version version;

	public VersionImplHelper(Version version) {
		this.version = version;
	}
	
	/**
	 * Passing null back through the version selects the auto-detecting branch below.
	 */
	public String[] getContentAsLines() throws IOException {
		return version.getContentAsLines(null);
	}

	/**
	 * Missing content gives null. Without a charset, MultiEncodingReader chooses the encoding.
	 * With one, the reader is closed quietly even when splitting fails.
	 */
	public String[] getContentAsLines(final Charset charset) throws IOException {
		InputStream input = version.getContentStream();
		if (input == null) return null;
		if (charset == null) {
			return MultiEncodingReader.convertToLinesForDiff(input, true);
		} else {
			BufferedReader reader = new BufferedReader(new InputStreamReader(input, charset));
			try {
				return Strings.breakIntoLines(reader);
			} finally {
				IOUtils.closeQuietly(reader);
			}
		}
	}
}
