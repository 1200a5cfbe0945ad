package com.welvitro.filetypes.coloring;

import com.welvitro.filetypes.FileTypeBase;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Content held as text, with its file type and the charset it was decoded with.
 */
public class ContentSourceString implements IContentSource {
	private final FileTypeBase fileType;
	private final String content;
	private final Charset charset;
	private String contentMd5;

	public ContentSourceString(FileTypeBase fileType, String content, Charset charset) {
		this.fileType = fileType;
		this.content = content;
		this.charset = charset;
	}

	/**
	 * The MD5 of the text encoded with its charset (UTF-8 when none).
	 */
	@Override
	public String getContentMd5() {
		if (contentMd5 == null) {
			contentMd5 = DigestUtils.md5Hex(content.getBytes(charset != null ? charset : StandardCharsets.UTF_8));
		}
		return contentMd5;
	}

	@Override
	public FileTypeBase getFileType() {
		return fileType;
	}

	@Override
	public long getContentLength() {
		return content.length();
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public String getContent(int start, int stop) {
		return content.substring(start, stop + 1);
	}

	@Override
	public Charset getCharset() {
		return charset;
	}
}
