/*
 * Prints each visited diff line to standard output in a unified-diff-like form. Every line gets
 * its own "@@ -before +after @@" header, followed by the text prefixed with a space, "-" or "+".
 * The text is cut from the content source using the ParsePoint's start and end offsets.
 */
package com.welvitro.ccollab.diff;

import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;

public class UnifiedDiffVisitor implements IDiffVisitor {

	@Override
	public void visitContextLine(int beforeLineNumber, int afterLineNumber, IContentSource beforeContent, IContentSource afterContent, ParsePoint beforeLine, ParsePoint afterLine) {
		printHeader(beforeLineNumber, afterLineNumber);
		printContext(beforeContent.getContent(beforeLine.start, beforeLine.end));
	}

	@Override
	public void visitDeletedLine(int beforeLineNumber, IContentSource source, ParsePoint line) {
		printDeleteHeader(beforeLineNumber);
		printDelete(source.getContent(line.start, line.end));
	}

	@Override
	public void visitInsertedLine(int afterLineNumber, IContentSource source, ParsePoint line) {
		printInsertHeader(afterLineNumber);
		printInsert(source.getContent(line.start, line.end));
	}

	@Override
	public void visitModifiedLine(int beforeLineNumber, int afterLineNumber, IContentSource beforeContent, IContentSource afterContent, ParsePoint beforeLine, ParsePoint afterLine) {
		printHeader(beforeLineNumber, afterLineNumber);
		// In an unbalanced hunk either side can be null, so only the side that is present is
		// printed, with the deletion first.
		if (beforeContent != null && beforeLine != null) {
			printDelete(beforeContent.getContent(beforeLine.start, beforeLine.end));
		}
		if (afterContent != null && afterLine != null) {
			printInsert(afterContent.getContent(afterLine.start, afterLine.end));
		}
	}

	/**
	 * Nothing is held back for the end, because every line is printed as it is visited.
	 */
	@Override
	public void visitEof() {
	}

	private void printContext(String content) {
		System.out.println(" " + content);
	}

	private void printInsert(String afterContent) {
		System.out.println("+" + afterContent);
	}

	private void printDelete(String beforeContent) {
		System.out.println("-" + beforeContent);
	}

	private void printHeader(int beforeLineNumber, int afterLineNumber) {
		System.out.println("@@ -" + beforeLineNumber + " +" + afterLineNumber + " @@");
	}

	private void printInsertHeader(int afterLineNumber) {
		// A pure insertion has no old line, so its before range is written as 0,0; deletions
		// mirror this on the after side.
		System.out.println("@@ -0,0 +" + afterLineNumber + " @@");
	}

	private void printDeleteHeader(int beforeLineNumber) {
		System.out.println("@@ -" + beforeLineNumber + " +0,0 @@");
	}

}
