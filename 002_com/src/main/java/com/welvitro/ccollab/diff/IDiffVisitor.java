package com.welvitro.ccollab.diff;

import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;

/**
 * Receives the lines of a diff between two files, in order, from a {@link DiffEmitter}. Line
 * numbers are 1-based.
 */
public interface IDiffVisitor {

	/**
	 * A line that is the same on both sides; a side already past its end has a null line.
	 */
	void visitContextLine(int beforeLineNumber, int afterLineNumber, IContentSource beforeContent, IContentSource afterContent, ParsePoint beforeLine, ParsePoint afterLine);

	void visitDeletedLine(int beforeLineNumber, IContentSource source, ParsePoint line);

	void visitInsertedLine(int afterLineNumber, IContentSource source, ParsePoint line);

	/**
	 * A line changed between the sides; a side with no line left in the change has null content
	 * and line.
	 */
	void visitModifiedLine(int beforeLineNumber, int afterLineNumber, IContentSource beforeContent, IContentSource afterContent, ParsePoint beforeLine, ParsePoint afterLine);

	void visitEof();
}
