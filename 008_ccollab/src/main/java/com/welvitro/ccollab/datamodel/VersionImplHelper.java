/*
 * Splits a version's content stream into text lines, decoding with a given charset or, when none
 * is given, letting MultiEncodingReader choose; Version forwards both of its line-reading calls
 * here.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.api.IVersion;
import com.welvitro.io.MultiEncodingReader;
import com.welvitro.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public final class VersionImplHelper {
	private final IVersion version;

	public VersionImplHelper(IVersion version) {
		this.version = version;
	}

	/**
	 * Routes through the version's own charset overload, which for Version comes straight back
	 * here with null.
	 */
	public String[] getContentAsLines() throws IOException {
		return version.getContentAsLines(null);
	}
	
	public String[] getContentAsLines(Charset charset) throws IOException {
		if (charset == null)
			return MultiEncodingReader.convertToLinesForDiff(version.getContentStream(), true);
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(version.getContentStream(), charset));
		try {
			return Strings.breakIntoLines(reader);
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}
}
