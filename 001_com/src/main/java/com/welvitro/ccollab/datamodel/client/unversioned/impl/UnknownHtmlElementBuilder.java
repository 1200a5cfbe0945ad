/*
 * Lets a GWT builder tree be built under a placeholder root element and then emits only that
 * root's children. The wrapped builder renders the placeholder's opening and closing tags, and
 * asSafeHtml cuts them off the rendered string. finish parses that inner HTML inside a detached
 * div and returns the first element it produces. Every attribute and style setter throws, because
 * an attribute on the placeholder would change its rendered opening tag and break the prefix
 * match.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.builder.shared.ElementBuilder;
import com.google.gwt.dom.builder.shared.HtmlBuilderFactory;
import com.google.gwt.dom.builder.shared.HtmlElementBuilder;
import com.google.gwt.dom.builder.shared.StylesBuilder;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

public class UnknownHtmlElementBuilder extends HtmlElementBuilderWrapper
{
    /**
     * Shared by every overridden attribute and style setter below.
     */
    private static final String ERRMSG = "Can't set attributes on an " + UnknownHtmlElementBuilder.class.getName();

    private static final String TAG = "smartbearunknown";
    /**
     * PREFIX and SUFFIX must match the placeholder's rendering exactly, which holds only while it
     * has no attributes.
     */
    private static final String PREFIX = "<" + TAG + ">";
    private static final String SUFFIX = "</" + TAG + ">";

    private UnknownHtmlElementBuilder(HtmlElementBuilder inner)
    {
        super(inner);
    }

    /**
     * The constructor is private, so this is the only way to get an instance, and the wrapped
     * builder always uses the placeholder tag.
     */
    public static UnknownHtmlElementBuilder create(HtmlBuilderFactory factory)
    {
        return new UnknownHtmlElementBuilder(factory.trustedCreate(TAG));
    }

    /**
     * Strips the placeholder wrapper tag so only the inner content is emitted.
     */
    @Override
    public SafeHtml asSafeHtml()
    {
        // The placeholder tags are stripped by fixed length, so for a render of PREFIX +
        // "<b>x</b>" + SUFFIX the result is "<b>x</b>"; the asserts check the wrapper only when
        // assertions are enabled.
        String html = super.asSafeHtml().asString();
        assert html.startsWith(PREFIX);
        html = html.substring(PREFIX.length());
        assert html.endsWith(SUFFIX);
        html = html.substring(0, html.length() - SUFFIX.length());
        // The content comes from the wrapped builder's own SafeHtml output, so it is re-wrapped
        // without escaping it again.
        return SafeHtmlUtils.fromTrustedString(html);
    }

    @Override
    public Element finish()
    {
        // Document.get needs a browser DOM, so this is guarded to work only in GWT client code.
        if (!GWT.isClient()) throw new UnsupportedOperationException("finish() should only be called from GWT client code");
        // A detached div is used to parse the HTML; only its first child element is returned, so
        // any later siblings or top-level text are dropped.
        Element tmp = Document.get().createDivElement();
        tmp.setInnerHTML(asSafeHtml().asString());
        return tmp.getFirstChildElement();
    }

    @Override
    public ElementBuilder attribute(String name, int value)
    {
        throw new UnsupportedOperationException(ERRMSG);
    }

    @Override
    public ElementBuilder attribute(String name, String value)
    {
        throw new UnsupportedOperationException(ERRMSG);
    }

    @Override
    public ElementBuilder className(String className)
    {
        throw new UnsupportedOperationException(ERRMSG);
    }

    @Override
    public ElementBuilder dir(String dir)
    {
        throw new UnsupportedOperationException(ERRMSG);
    }

    @Override
    public ElementBuilder draggable(String draggable)
    {
        throw new UnsupportedOperationException(ERRMSG);
    }

    @Override
    public ElementBuilder id(String id)
    {
        throw new UnsupportedOperationException(ERRMSG);
    }

    @Override
    public ElementBuilder lang(String lang)
    {
        throw new UnsupportedOperationException(ERRMSG);
    }

    @Override
    public StylesBuilder style()
    {
        throw new UnsupportedOperationException(ERRMSG);
    }

    @Override
    public ElementBuilder tabIndex(int tabIndex)
    {
        throw new UnsupportedOperationException(ERRMSG);
    }

    @Override
    public ElementBuilder title(String title)
    {
        throw new UnsupportedOperationException(ERRMSG);
    }
}
