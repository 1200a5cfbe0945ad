package com.welvitro.io;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A collection of text strings, typically file names, uniquely suited to crisp encoding and simple parsing. Values are
 * quoted if needed to protect white space, hash marks, quotes or backslashes. Backslashes in quoted strings are
 * escaped.
 * <p/>
 * For shell script simplicity, comments start with three hash marks. These values face the user and so in certain
 * cases (built-in "repositoryrevisionlist" from an angle-bracketed repository) mean something to the user. For this
 * reason, file names beginning with three hash marks are explicitly quoted.
 * <p/>
 * Any surrounding whitespace or comments, including the trailing space for 'file name lines', is gratuitous and
 * ignored by us.
 */
public class UserEditList {
	/** The convention for inline comments. */
	private static final String COMMENT = "###";

	/** The definitive list. Entries are stored quoted where needed. */
	private List<String> list;

	/**
	 * Default constructor.
	 */
	public UserEditList() {
		reset();
	}

	/** Discard previous content. */
	public final void reset() {
		list = new ArrayList<String>();
	}

	/**
	 * Add lines from the specified reader into this list. If the lines represent file names, then this method replaces
	 * the contents of the list. However, there may be non-file lines in the listing, such as a keyword. In that case,
	 * calling this method is additive. To start fresh in that situation, call the reset() method first.
	 * 
	 * @param reader
	 *            reader to read lines from
	 * 
	 * @throws CollabClientException
	 *             if the lines cannot be read
	 */
	public void read(Reader reader) throws CollabClientException {
		try {
			// use a buffered reader: we want it to get closed when we're done
			BufferedReader bufferedReader = new BufferedReader(reader);
			try {
				readLines(bufferedReader);
			} finally {
				// Closing the BufferedReader also closes the reader passed in.
				bufferedReader.close();
			}
		}

		catch (final Exception ex) {
			// Any failure, runtime ones included, is rethrown as CollabClientException with the
			// same message.
			throw new CollabClientException(ex.getMessage(), ex);
		}
	}

	/**
	 * Add lines from the specified filesystem file, reading it with UTF8 encoding, into this list.
	 * 
	 * <p/>See read(reader) for details.
	 * 
	 * @param inputFile
	 *            file to read
	 * 
	 * @throws CollabClientException
	 *             if the lines cannot be read
	 */
	public void readFile(File inputFile) throws CollabClientException {
		InputStreamReader strWrt = null;
		try {
			strWrt = new InputStreamReader(new FileInputStream(inputFile), StandardCharsets.UTF_8);
			read(strWrt);
		} catch (FileNotFoundException ex) {
			// Errors from read() already arrive as CollabClientException and pass through
			// unchanged.
			throw new CollabClientException(ex.getMessage(), ex);
		} finally {
			// Also reached after read() has closed the reader. closeQuietly ignores null and any
			// close error.
			IOUtils.closeQuietly(strWrt);
		}
	}

	/**
	 * Add lines from standard input into this list.
	 * 
	 * <p/>See read(reader) for details.
	 * 
	 * @throws CollabClientException
	 *             if the lines cannot be read
	 */
	public void readStdin() throws CollabClientException {
		// read() closes the reader it is given when done.
		read(new MultiEncodingReader(System.in));
	}

	/**
	 * Reads all lines from the specified buffered reader into this list. Scrubs comments, so scrubbing does not need to
	 * be done during design.
	 * 
	 * @param reader
	 *            reader to read lines from
	 */
	private void readLines(BufferedReader reader) throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			// Lines read are stored as scrubbed, without the requoting that add() applies.
			line = scrub(line);

			// ignore empty lines
			if (!StringUtils.isEmpty(line)) {
				list.add(line);
			}
		}
	}

	/**
	 * Write the list of previously added lines to the specified file in UTF8 format.
	 * 
	 * @param outputFile
	 *            file to write to
	 * @param monitor
	 *            progress monitor, reports 1 unit of work per line
	 * 
	 * @throws CollabClientException
	 *             if the file cannot be written
	 */
	public void writeFile(File outputFile, IProgressMonitor monitor) throws CollabClientException {
		// Quotes are stripped, so the file holds the unquoted form from getLines().
		final List<String> lines = getLines();
		monitor.beginTask("Writing edit list", lines.size());
		try {
			final PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputFile),
					StandardCharsets.UTF_8));

			try {
				for (final String line : lines) {
					writer.println(line);
					// One unit per line, matching the total given to beginTask.
					monitor.worked(1);
				}
			} finally {
				writer.close();
			}
			if (writer.checkError()) {
				throw new IOException("Error writing " + outputFile);
			}
		} catch (final Exception ex) {
			throw new CollabClientException(ex.getMessage(), ex);
		}

		// Reached only on success. A failure skips done().
		monitor.done();
	}

	/**
	 * Add a string with appropriate quoting to this list. This may be a command name, a file name and so forth.
	 * 
	 * @param line
	 *            string to add as a new line in the list
	 */
	public void add(String line) {
		if (line != null) {
			// Null is ignored. A blank string is stored as an empty entry.
			list.add(prepareText(line));
		}
	}

	/**
	 * Add multiple strings to this list in the form of a line of space-separated tokens, each with appropriate quoting.
	 * This is a convenience method for lines with multiple tokens such as the most common line in this list. This
	 * avoids separate add() calls for each token, not that there's anything wrong with that.
	 * 
	 * @param words
	 *            individual strings to add on a new line in the list
	 */
	public void add(String... words) {
		if (words == null) {
			return;
		}

		final StringBuilder line = new StringBuilder();
		for (final String word : words) {
			if (word != null) {
				// Null words are skipped and add no separator. Blank words still add one, so "a",
				// " ", "b" gives "a  b".
				if (line.length() > 0) {
					line.append(' ');
				}
				line.append(prepareText(word));
			}
		}

		// A line with no non-null words is not added. A call with one string selects add(String)
		// instead, which stores a blank as an empty entry.
		if (line.length() > 0) {
			list.add(line.toString());
		}
	}

	/**
	 * Add a line to this list that is entirely a comment.
	 * <p/>
	 * Use addWithComment() if desired content line has both content and comment.
	 * 
	 * @param line
	 *            comment to add as a new line in the list
	 */
	public void addComment(String line) {
		// Empty text counts as blank, so this stores "###", or "### " followed by the comment.
		list.add(appendComment("", line));
	}

	/**
	 * Add a content line along with a comment. Format is line of text, three space suffix, three hash marks, single
	 * space and comment.
	 * 
	 * @param text
	 *            text to add
	 * @param commentText
	 *            comment to add after the text
	 */
	public void addWithComment(String text, String commentText) {
		list.add(appendComment(text, commentText));
	}

	/**
	 * Append a comment to the provided content. If the provided content is whitespace or null, then just the comment is
	 * returned (this could produce a line starting with hashmarks).
	 * 
	 * @param text
	 *            the line to comment
	 * @param commentText
	 *            (See the addWithComment method for the comment format)
	 * @return the comment appended to the line
	 */
	private static String appendComment(String text, String commentText) {
		final StringBuffer line = new StringBuffer();
		// Blank or null text is dropped, so (null, "note") gives "### note".
		if (!StringUtils.isBlank(text)) {
			line.append(prepareText(text)).append("   ");
		}
		line.append(COMMENT);
		// Null or empty comment text leaves just "###" with no trailing space.
		if (!StringUtils.isEmpty(commentText)) {
			line.append(' ').append(commentText);
		}
		return line.toString();
	}

	/**
	 * Returns the lines of this edit list suitable for shell script to read and act upon, with surrounding quotes
	 * removed.
	 * 
	 * @return list of lines in this lines list
	 */
	public List<String> getLines() {
		// Returns a copy, so changes to it do not affect this list. Comment-only lines are kept.
		final List<String> lines = new ArrayList<String>(list.size());

		for (final String line : list) {
			lines.add(stripQuotes(line));
		}

		return lines;
	}

	/**
	 * Returns each line of this list parsed into its text tokens. The order of the list is preserved.
	 * 
	 * @return a list of text content broken into its constituent tokens
	 */
	public List<String[]> getLinesAsTokens() {
		final List<String[]> result = new ArrayList<String[]>(list.size());

		for (final String line : list) {
			// Tokens are parsed from the stored, still-quoted form.
			result.add(Strings.parseStringTokens(line));
		}

		return result;
	}

	/**
	 * Replace the lines-so-far with the specified lines.
	 * 
	 * @param lines
	 *            text lines to set, overwriting any previous lines
	 */
	public void setLines(List<String> lines) {
		// Runs before the loop, so a null list leaves this list empty before the
		// NullPointerException.
		reset();

		for (final String line : lines) {
			// Each line is trimmed and quoted through add(String). Null entries are skipped.
			add(line);
		}
	}

	/**
	 * Apply appropriate quoting to a token that is a file name, keyword or whatever. These are unquoted, unescaped raw
	 * values.
	 * 
	 * @param line
	 *            line of text to quote
	 * @return the quoted (if necessary) version of that line of text
	 */
	private static String prepareText(String line) {
		line = line.trim();

		// Blank input returns "" before any quoting is attempted.
		if (line.length() == 0) {
			return "";
		}

		return Strings.conditionalQuote(line);
	}

	/**
	 * Strip comments and surrounding white space.
	 * 
	 * @param line
	 *            line of text to strip comments and white space from
	 * 
	 * @return a line of text with comments and surrounding white space removed
	 */
	private static String scrub(String line) {
		if (StringUtils.isEmpty(line)) {
			return "";
		}
		line = line.trim();
		// Cuts at the first "###" anywhere, so "a.txt ### note" becomes "a.txt".
		final int i = line.indexOf(COMMENT);
		return i < 0 ? line : line.substring(0, i).trim();
	}

	/**
	 * Return the content of this file name with contextual quoting removed.
	 * 
	 * @param s
	 *            item to strip quotes from
	 * @return the stripped version of that item
	 */
	static String stripQuotes(String s) {
		// only non-blank values enclosed in double quotes are changed
		if (!StringUtils.isBlank(s) && s.length() > 1) {
			// Only a quote pair at both ends is removed. A lone quote char stays unchanged, and
			// escapes inside are left as they are.
			if (s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
				// pull off quotes
				s = s.substring(1, s.length() - 1);
			}
		}

		return s;
	}
}
