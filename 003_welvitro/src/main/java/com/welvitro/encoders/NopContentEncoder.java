package com.welvitro.encoders;

import com.welvitro.text.ContentEncoder;

/**
 * Leaves the text as it is, for text that is already encoded.
 */
public final class NopContentEncoder implements ContentEncoder {
	public static final NopContentEncoder INSTANCE = new NopContentEncoder();

	private NopContentEncoder() {
	}

	@Override
	public String encode(String content) {
		return content;
	}
}
