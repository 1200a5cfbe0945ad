package com.welvitro.io;

import com.welvitro.util.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * Writes well-formed XML, element by element. Attributes go onto the element last started, until
 * content or a child element is written. Text is escaped; characters that the chosen XML version
 * does not allow are dropped (1.0) or written as character references (1.1).
 */
public class XmlWriter implements IWriter {
	public static enum XmlVersion {
		VERSION_1_0("1.0"),
		VERSION_1_1("1.1");

		private final String text;

		private XmlVersion(String text) {
			this.text = text;
		}
	}

	private final Writer out;
	private final XmlVersion version;
	private final List<String> openElements = new ArrayList<String>();
	/** The start tag of the innermost element still takes attributes. */
	private boolean startTagOpen = false;
	/** The innermost element holds a child element, so its end tag goes on a line of its own. */
	private boolean hasChildElements = false;

	public XmlWriter(Writer writer) {
		this(writer, XmlVersion.VERSION_1_0);
	}

	public XmlWriter(Writer writer, XmlVersion version) {
		this.out = writer;
		this.version = version;
	}

	public XmlWriter(OutputStream outputStream) {
		this(outputStream, XmlVersion.VERSION_1_0);
	}

	public XmlWriter(OutputStream outputStream, XmlVersion version) {
		this(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), version);
	}

	public void printDocumentStart() throws IOException {
		out.write("<?xml version=\"" + version.text + "\" encoding=\"UTF-8\"?>\n");
	}

	public void printElementStart(String name) throws IOException {
		closeStartTag();
		if (!openElements.isEmpty()) {
			out.write('\n');
			indent(openElements.size());
		}
		out.write('<');
		out.write(name);
		openElements.add(name);
		startTagOpen = true;
		hasChildElements = false;
	}

	public void printElementEnd() throws IOException {
		if (openElements.isEmpty()) {
			throw new IllegalStateException("No element is open");
		}
		String name = openElements.remove(openElements.size() - 1);
		if (startTagOpen) {
			out.write("/>");
			startTagOpen = false;
		} else {
			if (hasChildElements) {
				out.write('\n');
				indent(openElements.size());
			}
			out.write("</");
			out.write(name);
			out.write('>');
		}
		hasChildElements = true;
		if (openElements.isEmpty()) {
			out.write('\n');
		}
	}

	public void printElementWhole(String name, String value) throws IOException {
		printElementStart(name);
		if (value != null) {
			printContent(value);
		}
		printElementEnd();
	}

	/**
	 * A date is written in UTC as ISO 8601; any other value as its toString().
	 */
	public void printElementWhole(String name, Object value) throws IOException {
		printElementWhole(name, toText(value));
	}

	public void printAttribute(String name, String value) throws IOException {
		if (!startTagOpen) {
			throw new IllegalStateException("Attribute '" + name + "' comes after the start tag was closed");
		}
		if (value == null) {
			return;
		}
		out.write(' ');
		out.write(name);
		out.write("=\"");
		out.write(escape(value, true));
		out.write('"');
	}

	public void printAttribute(String name, Object value) throws IOException {
		printAttribute(name, toText(value));
	}

	public void printContent(String text) throws IOException {
		closeStartTag();
		out.write(escape(text, false));
	}

	public void printCdataStart() throws IOException {
		closeStartTag();
		out.write("<![CDATA[");
	}

	/**
	 * Text inside a CDATA section; a "]]>" in it is split over two sections.
	 */
	public void printContentCdata(String text) throws IOException {
		out.write(clean(text).replace("]]>", "]]]]><![CDATA[>"));
	}

	public void printCdataEnd() throws IOException {
		out.write("]]>");
	}

	/**
	 * A comment on a line of its own, at the depth of a child element; "--" in the text, which a
	 * comment may not hold, is split.
	 */
	public void printCommentWhole(String text) throws IOException {
		closeStartTag();
		if (!openElements.isEmpty()) {
			out.write('\n');
			indent(openElements.size());
			hasChildElements = true;
		}
		out.write("<!-- ");
		out.write(clean(text).replaceAll("-(?=-)", "- "));
		out.write(" -->");
		if (openElements.isEmpty()) {
			out.write('\n');
		}
	}

	/**
	 * Writes the text as it is, as markup.
	 */
	public void printRawXml(String xml) throws IOException {
		closeStartTag();
		out.write(xml);
	}

	@Override
	public IWriter print(String text) throws IOException {
		printContent(text);
		return this;
	}

	@Override
	public IWriter print(String text, int offset, int length) throws IOException {
		printContent(text.substring(offset, offset + length));
		return this;
	}

	@Override
	public IWriter println(String text) throws IOException {
		printContent(text + "\n");
		return this;
	}

	@Override
	public IWriter println() throws IOException {
		printContent("\n");
		return this;
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}

	private void closeStartTag() throws IOException {
		if (startTagOpen) {
			out.write('>');
			startTagOpen = false;
		}
	}

	private void indent(int depth) throws IOException {
		for (int k = 0; k < depth; k++) {
			out.write("  ");
		}
	}

	private static String toText(Object value) {
		if (value instanceof Date) {
			return DateFormatUtils.format((Date) value, "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));
		}
		return value == null ? null : value.toString();
	}

	/**
	 * The text with its markup characters written as entities, for use in raw markup.
	 */
	protected String sgmlEncode(String text) {
		return escape(text, false);
	}

	private String clean(String text) {
		return version == XmlVersion.VERSION_1_0 ? Strings.cleanForXML10(text) : text;
	}

	private String escape(String text, boolean inAttribute) {
		String s = clean(text);
		StringBuilder result = new StringBuilder(s.length() + 16);
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
			case '<':
				result.append("&lt;");
				break;
			case '>':
				result.append("&gt;");
				break;
			case '&':
				result.append("&amp;");
				break;
			case '"':
				result.append(inAttribute ? "&quot;" : "\"");
				break;
			default:
				boolean control = (c < 0x20 && c != '\t' && c != '\n' && c != '\r')
						|| (version == XmlVersion.VERSION_1_1 && c >= 0x80 && c <= 0x9F && c != 0x85);
				if (control || (inAttribute && (c == '\t' || c == '\n' || c == '\r')) || c == 0x7F) {
					if (c == 0) {
						break;	// no XML version allows the NUL character
					}
					result.append("&#").append((int) c).append(';');
				} else {
					result.append(c);
				}
			}
		}
		return result.toString();
	}
}
