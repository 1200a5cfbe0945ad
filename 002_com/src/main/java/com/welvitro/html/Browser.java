package com.welvitro.html;

import javax.servlet.http.HttpServletRequest;

/**
 * What the page generators need to know about the web browser that sent a request. Current
 * browsers all support the features asked about here.
 */
public class Browser
{
    /** Longest URL that every browser accepts. */
    private static final int MAXIMUM_URL_LENGTH = 2000;

    private final String userAgent;

    private Browser(String userAgent)
    {
        this.userAgent = userAgent;
    }

    public static Browser fromRequest(HttpServletRequest request)
    {
        return new Browser(request == null ? null : request.getHeader("User-Agent"));
    }

    public static int getMaximumUrlLength()
    {
        return MAXIMUM_URL_LENGTH;
    }

    /**
     * @return the HTML for a place where a long line may wrap without showing a character
     */
    public String getZeroWidthSpace()
    {
        return "&#8203;";
    }

    public boolean supportsSelectOptionDisabled()
    {
        return true;
    }

    public boolean jsSupportsScrollTo()
    {
        return true;
    }

    public int getColumnsForTextInput(int width)
    {
        return width;
    }

    public int getColumnsForTextArea(int width)
    {
        return width;
    }

    public int getRowsForTextArea(int rows)
    {
        return rows;
    }

    /**
     * Prints the style changes this browser needs; the standard styles suit every current browser.
     */
    public void emitStyleModifications(HtmlWriter out)
    {
    }

    @Override
    public String toString()
    {
        return String.valueOf(userAgent);
    }
}
