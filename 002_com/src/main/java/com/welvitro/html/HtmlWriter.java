package com.welvitro.html;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Writes an HTML page for one browser. The print methods write their text as HTML, as it is, and
 * return the writer so calls can be chained; printEncodedHtml encodes plain text first.
 */
public class HtmlWriter extends Writer
{
    private final Writer out;
    private final Browser browser;

    public HtmlWriter(Writer out, Browser browser)
    {
        this.out = out;
        this.browser = browser;
    }

    public Browser getBrowser()
    {
        return browser;
    }

    public HtmlWriter print(String html) throws IOException
    {
        out.write(String.valueOf(html));
        return this;
    }

    /**
     * An IHtmlObject prints itself; anything else is printed as its string value.
     */
    public HtmlWriter print(Object html) throws IOException
    {
        if (html instanceof IHtmlObject)
        {
            ((IHtmlObject) html).emit(this);
            return this;
        }
        return print(String.valueOf(html));
    }

    public HtmlWriter println() throws IOException
    {
        return print("\n");
    }

    public HtmlWriter println(String html) throws IOException
    {
        return print(html).println();
    }

    public HtmlWriter println(Object html) throws IOException
    {
        return print(html).println();
    }

    /**
     * Prints plain text, encoded so that it shows as written.
     */
    public HtmlWriter printEncodedHtml(String text) throws IOException
    {
        return print(xmlEncode(text));
    }

    /**
     * Prints the stack trace of the throwable as preformatted text.
     */
    public HtmlWriter printStackTrace(Throwable throwable) throws IOException
    {
        java.io.StringWriter trace = new java.io.StringWriter();
        throwable.printStackTrace(new java.io.PrintWriter(trace));
        return print("<pre>").printEncodedHtml(trace.toString()).println("</pre>");
    }

    public HtmlWriter printJavaScriptStart() throws IOException
    {
        return println("<script type=\"text/javascript\">");
    }

    public HtmlWriter printJavaScriptEnd() throws IOException
    {
        return println("</script>");
    }

    public HtmlWriter printJavaScriptExternal(String url) throws IOException
    {
        return println("<script type=\"text/javascript\" src=\"" + xmlEncode(url) + "\"></script>");
    }

    public HtmlWriter printCssExternal(String url) throws IOException
    {
        return println("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + xmlEncode(url) + "\">");
    }

    /**
     * Prints one XML element: its attributes are encoded, its content is XML already.
     */
    public HtmlWriter printXml(String tag, Map<?, ?> attributes, String xmlContent) throws IOException
    {
        print("<" + tag);
        for (Map.Entry<?, ?> attribute : attributes.entrySet())
        {
            print(" " + attribute.getKey() + "=\"" + xmlEncode(String.valueOf(attribute.getValue())) + "\"");
        }
        return println(">" + xmlContent + "</" + tag + ">");
    }

    @Override
    public void write(char[] chars, int offset, int length) throws IOException
    {
        out.write(chars, offset, length);
    }

    @Override
    public void flush() throws IOException
    {
        out.flush();
    }

    @Override
    public void close() throws IOException
    {
        out.close();
    }

    /**
     * Encodes text for use in XML or HTML content and attribute values.
     */
    public static String xmlEncode(String text)
    {
        return StringEscapeUtils.escapeXml(text);
    }

    /**
     * Encodes text for use inside a double-quoted HTML attribute value; text that is already
     * encoded keeps its entities.
     */
    public static String quotedEncode(String text)
    {
        return text == null ? null : text.replace("\"", "&quot;");
    }

    public static String urlEncode(String text)
    {
        try
        {
            return URLEncoder.encode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the text of some HTML, without its tags
     */
    public static String stripTags(String html)
    {
        return html.replaceAll("<[^>]*>", "");
    }
}
