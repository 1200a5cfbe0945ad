package com.welvitro.io;

/**
 * The line terminator a text uses.
 */
public enum LineEnding {
	LINE_ENDING_LF,
	LINE_ENDING_CR,
	LINE_ENDING_CRLF
}
