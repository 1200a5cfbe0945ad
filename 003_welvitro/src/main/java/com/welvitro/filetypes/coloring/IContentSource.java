package com.welvitro.filetypes.coloring;

import com.welvitro.filetypes.FileTypeBase;
import com.welvitro.highlighting.IBaseLexicalInfo;

import java.nio.charset.Charset;

/**
 * A file content, with what is needed to split and color it.
 */
public interface IContentSource {
	/**
	 * The MD5 of the content bytes; contents with the same MD5 parse the same way.
	 */
	String getContentMd5();

	/**
	 * The lexical rules of the content's language, or null if none is known. A source that only
	 * knows its file type gives that.
	 */
	default IBaseLexicalInfo getLexicalInfo() {
		return getFileType();
	}

	/**
	 * The built-in file type of the content, or null if it has none.
	 */
	default FileTypeBase getFileType() {
		return null;
	}

	long getContentLength();

	String getContent();

	/**
	 * Characters start to stop, both inclusive.
	 */
	String getContent(int start, int stop);

	Charset getCharset();
}
