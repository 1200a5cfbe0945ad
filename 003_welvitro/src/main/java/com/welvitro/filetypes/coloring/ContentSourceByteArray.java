/*
 * Wraps a byte array as a content source, computing its MD5 and its decoded text on first use and
 * keeping both. The array is stored as given, not copied.
 */
package com.welvitro.filetypes.coloring;

import com.welvitro.highlighting.IBaseLexicalInfo;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Content held in memory as bytes, decoded with the given charset (UTF-8 when null).
 */
public class ContentSourceByteArray implements IContentSource {
	private final byte[] content;
	private final IBaseLexicalInfo lexicalInfo;
	private final Charset charset;
	private String contentMd5;
	private String text;

	public ContentSourceByteArray(byte[] content, IBaseLexicalInfo lexicalInfo, Charset charset) {
		this.content = content;
		this.lexicalInfo = lexicalInfo;
		this.charset = charset;
	}

	@Override
	public String getContentMd5() {
		// The MD5 is taken over the raw bytes, so it does not depend on the charset.
		if (contentMd5 == null) {
			contentMd5 = DigestUtils.md5Hex(content);
		}
		return contentMd5;
	}

	@Override
	public IBaseLexicalInfo getLexicalInfo() {
		return lexicalInfo;
	}

	@Override
	public long getContentLength() {
		// Counts bytes, not characters, so with a multi-byte charset it can exceed
		// getContent().length().
		return content.length;
	}

	@Override
	public String getContent() {
		if (text == null) {
			text = new String(content, charset != null ? charset : StandardCharsets.UTF_8);
		}
		return text;
	}

	@Override
	public String getContent(int start, int stop) {
		// stop is inclusive: getContent(0, 2) returns the first three characters.
		return getContent().substring(start, stop + 1);
	}

	@Override
	public Charset getCharset() {
		return charset;
	}
}
