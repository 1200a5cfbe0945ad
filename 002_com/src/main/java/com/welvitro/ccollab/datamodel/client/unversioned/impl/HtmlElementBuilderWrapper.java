/*
 * Forwards every ElementBuilder call to one wrapped GWT HTML element builder, so a subclass can
 * override single calls and keep the rest. The wrapper holds no state of its own: the stack of
 * open elements, the depth and the HTML built so far all live in the inner builder, and asSafeHtml
 * reads the result back from it. Values returned by the forwarded calls come from the inner
 * builder, so a caller that chains further calls on them talks to the inner builder directly, and
 * overrides in a subclass no longer see those calls.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.gwt.dom.builder.shared.ElementBuilder;
import com.google.gwt.dom.builder.shared.HtmlElementBuilder;
import com.google.gwt.safehtml.shared.SafeHtml;

/**
 * An element builder that hands every call to a wrapped HTML element builder, so a subclass can
 * change single calls (as UnknownHtmlElementBuilder does) and keep the rest.
 */
public class HtmlElementBuilderWrapper implements ElementBuilder
{
    /**
     * The one builder that every call ends at; all element nesting and output state is kept there,
     * so it must not be shared with other code that builds at the same time.
     */
    private final HtmlElementBuilder inner;

    /**
     * Protected, so only subclasses and classes of this package create wrappers; the caller
     * supplies the inner builder, usually fresh from a GWT HtmlBuilderFactory.
     */
    protected HtmlElementBuilderWrapper(HtmlElementBuilder inner)
    {
        this.inner = inner;
    }

    /**
     * @return the HTML built so far by the wrapped builder
     */
    public SafeHtml asSafeHtml()
    {
        // Not part of ElementBuilder, hence no @Override: code that needs the finished HTML must
        // hold the wrapper type, not just an ElementBuilder reference.
        return inner.asSafeHtml();
    }

    /**
     * Returns what the inner builder returns, not this wrapper, so a chain such as
     * attribute(...).className(...) carries on against the inner builder.
     */
    @Override
    public ElementBuilder attribute(String name, String value)
    {
        return inner.attribute(name, value);
    }

    /**
     * Same forwarding as the String overload; the inner builder turns the int into the attribute
     * text.
     */
    @Override
    public ElementBuilder attribute(String name, int value)
    {
        return inner.attribute(name, value);
    }

    /**
     * Like every setter here, it applies to the element the inner builder has open at the moment
     * of the call, so it must come after the matching start call and before that element's end.
     */
    @Override
    public ElementBuilder className(String className)
    {
        return inner.className(className);
    }

    @Override
    public ElementBuilder dir(String dir)
    {
        return inner.dir(dir);
    }

    @Override
    public ElementBuilder draggable(String draggable)
    {
        return inner.draggable(draggable);
    }

    /**
     * Closes whichever element the inner builder has open, without naming it; the depth drops by
     * one.
     */
    @Override
    public void end()
    {
        inner.end();
    }

    /**
     * Names the element to close; the GWT builder compares it with the element currently open and
     * throws IllegalStateException when they differ, which catches unbalanced start and end calls.
     */
    @Override
    public void end(String tagName)
    {
        inner.end(tagName);
    }

    /**
     * The typed end methods from here to endVideo each close the current element through the inner
     * builder, which checks it against the expected tag just as end(String) does, so calling one
     * out of order throws there and not in this class.
     */
    @Override
    public void endAnchor()
    {
        inner.endAnchor();
    }

    @Override
    public void endArea()
    {
        inner.endArea();
    }

    @Override
    public void endAudio()
    {
        inner.endAudio();
    }

    /**
     * Elements such as br, hr and input have no end tag in HTML; their end calls still have to be
     * made so the inner builder pops them from its stack.
     */
    @Override
    public void endBR()
    {
        inner.endBR();
    }

    @Override
    public void endBase()
    {
        inner.endBase();
    }

    @Override
    public void endBlockQuote()
    {
        inner.endBlockQuote();
    }

    @Override
    public void endBody()
    {
        inner.endBody();
    }

    @Override
    public void endButton()
    {
        inner.endButton();
    }

    @Override
    public void endCanvas()
    {
        inner.endCanvas();
    }

    @Override
    public void endCol()
    {
        inner.endCol();
    }

    @Override
    public void endColGroup()
    {
        inner.endColGroup();
    }

    @Override
    public void endDList()
    {
        inner.endDList();
    }

    @Override
    public void endDiv()
    {
        inner.endDiv();
    }

    @Override
    public void endFieldSet()
    {
        inner.endFieldSet();
    }

    @Override
    public void endForm()
    {
        inner.endForm();
    }

    @Override
    public void endFrame()
    {
        inner.endFrame();
    }

    @Override
    public void endFrameSet()
    {
        inner.endFrameSet();
    }

    @Override
    public void endH1()
    {
        inner.endH1();
    }

    @Override
    public void endH2()
    {
        inner.endH2();
    }

    @Override
    public void endH3()
    {
        inner.endH3();
    }

    @Override
    public void endH4()
    {
        inner.endH4();
    }

    @Override
    public void endH5()
    {
        inner.endH5();
    }

    @Override
    public void endH6()
    {
        inner.endH6();
    }

    @Override
    public void endHR()
    {
        inner.endHR();
    }

    @Override
    public void endHead()
    {
        inner.endHead();
    }

    @Override
    public void endIFrame()
    {
        inner.endIFrame();
    }

    @Override
    public void endImage()
    {
        inner.endImage();
    }

    @Override
    public void endInput()
    {
        inner.endInput();
    }

    @Override
    public void endLI()
    {
        inner.endLI();
    }

    @Override
    public void endLabel()
    {
        inner.endLabel();
    }

    @Override
    public void endLegend()
    {
        inner.endLegend();
    }

    @Override
    public void endLink()
    {
        inner.endLink();
    }

    @Override
    public void endMap()
    {
        inner.endMap();
    }

    @Override
    public void endMeta()
    {
        inner.endMeta();
    }

    @Override
    public void endOList()
    {
        inner.endOList();
    }

    @Override
    public void endOptGroup()
    {
        inner.endOptGroup();
    }

    @Override
    public void endOption()
    {
        inner.endOption();
    }

    @Override
    public void endParagraph()
    {
        inner.endParagraph();
    }

    @Override
    public void endParam()
    {
        inner.endParam();
    }

    @Override
    public void endPre()
    {
        inner.endPre();
    }

    @Override
    public void endQuote()
    {
        inner.endQuote();
    }

    @Override
    public void endScript()
    {
        inner.endScript();
    }

    @Override
    public void endSelect()
    {
        inner.endSelect();
    }

    @Override
    public void endSource()
    {
        inner.endSource();
    }

    @Override
    public void endSpan()
    {
        inner.endSpan();
    }

    @Override
    public void endStyle()
    {
        inner.endStyle();
    }

    @Override
    public void endTBody()
    {
        inner.endTBody();
    }

    @Override
    public void endTD()
    {
        inner.endTD();
    }

    @Override
    public void endTFoot()
    {
        inner.endTFoot();
    }

    @Override
    public void endTH()
    {
        inner.endTH();
    }

    @Override
    public void endTHead()
    {
        inner.endTHead();
    }

    @Override
    public void endTR()
    {
        inner.endTR();
    }

    @Override
    public void endTable()
    {
        inner.endTable();
    }

    @Override
    public void endTableCaption()
    {
        inner.endTableCaption();
    }

    @Override
    public void endTextArea()
    {
        inner.endTextArea();
    }

    @Override
    public void endUList()
    {
        inner.endUList();
    }

    @Override
    public void endVideo()
    {
        inner.endVideo();
    }

    /**
     * Hands back whatever the inner builder produces when building finishes; any exception it
     * throws, for example when elements are still open, reaches the caller unchanged.
     */
    @Override
    public com.google.gwt.dom.client.Element finish()
    {
        return inner.finish();
    }

    /**
     * The number of elements currently open in the inner builder; zero before the first start call
     * and again once every element is closed.
     */
    @Override
    public int getDepth()
    {
        return inner.getDepth();
    }

    /**
     * Content set here is SafeHtml and goes in as given, whereas text() below escapes its string;
     * choose text() for any value that arrived as plain text.
     */
    @Override
    public ElementBuilder html(SafeHtml html)
    {
        return inner.html(html);
    }

    @Override
    public ElementBuilder id(String id)
    {
        return inner.id(id);
    }

    /**
     * Lets a caller ask the inner builder whether the current element may hold child elements
     * before it starts one.
     */
    @Override
    public boolean isChildElementSupported()
    {
        return inner.isChildElementSupported();
    }

    /**
     * True for elements whose end tag is never written, such as br; the answer comes from the
     * element the inner builder has open.
     */
    @Override
    public boolean isEndTagForbidden()
    {
        return inner.isEndTagForbidden();
    }

    @Override
    public ElementBuilder lang(String lang)
    {
        return inner.lang(lang);
    }

    /**
     * Each start method returns the inner builder's typed child builder for the new element; calls
     * on that object also bypass this wrapper.
     */
    @Override
    public com.google.gwt.dom.builder.shared.AnchorBuilder startAnchor()
    {
        return inner.startAnchor();
    }

    @Override
    public com.google.gwt.dom.builder.shared.AreaBuilder startArea()
    {
        return inner.startArea();
    }

    @Override
    public com.google.gwt.dom.builder.shared.AudioBuilder startAudio()
    {
        return inner.startAudio();
    }

    @Override
    public com.google.gwt.dom.builder.shared.BRBuilder startBR()
    {
        return inner.startBR();
    }

    @Override
    public com.google.gwt.dom.builder.shared.BaseBuilder startBase()
    {
        return inner.startBase();
    }

    @Override
    public com.google.gwt.dom.builder.shared.QuoteBuilder startBlockQuote()
    {
        return inner.startBlockQuote();
    }

    @Override
    public com.google.gwt.dom.builder.shared.BodyBuilder startBody()
    {
        return inner.startBody();
    }

    /**
     * All the input starts, up to startTextInput, return the same InputBuilder type and differ
     * only in the type attribute the inner builder writes.
     */
    @Override
    public com.google.gwt.dom.builder.shared.InputBuilder startButtonInput()
    {
        return inner.startButtonInput();
    }

    @Override
    public com.google.gwt.dom.builder.shared.CanvasBuilder startCanvas()
    {
        return inner.startCanvas();
    }

    @Override
    public com.google.gwt.dom.builder.shared.InputBuilder startCheckboxInput()
    {
        return inner.startCheckboxInput();
    }

    @Override
    public com.google.gwt.dom.builder.shared.TableColBuilder startCol()
    {
        return inner.startCol();
    }

    @Override
    public com.google.gwt.dom.builder.shared.TableColBuilder startColGroup()
    {
        return inner.startColGroup();
    }

    @Override
    public com.google.gwt.dom.builder.shared.DListBuilder startDList()
    {
        return inner.startDList();
    }

    @Override
    public com.google.gwt.dom.builder.shared.DivBuilder startDiv()
    {
        return inner.startDiv();
    }

    @Override
    public com.google.gwt.dom.builder.shared.FieldSetBuilder startFieldSet()
    {
        return inner.startFieldSet();
    }

    @Override
    public com.google.gwt.dom.builder.shared.InputBuilder startFileInput()
    {
        return inner.startFileInput();
    }

    @Override
    public com.google.gwt.dom.builder.shared.FormBuilder startForm()
    {
        return inner.startForm();
    }

    @Override
    public com.google.gwt.dom.builder.shared.FrameBuilder startFrame()
    {
        return inner.startFrame();
    }

    @Override
    public com.google.gwt.dom.builder.shared.FrameSetBuilder startFrameSet()
    {
        return inner.startFrameSet();
    }

    @Override
    public com.google.gwt.dom.builder.shared.HeadingBuilder startH1()
    {
        return inner.startH1();
    }

    @Override
    public com.google.gwt.dom.builder.shared.HeadingBuilder startH2()
    {
        return inner.startH2();
    }

    @Override
    public com.google.gwt.dom.builder.shared.HeadingBuilder startH3()
    {
        return inner.startH3();
    }

    @Override
    public com.google.gwt.dom.builder.shared.HeadingBuilder startH4()
    {
        return inner.startH4();
    }

    @Override
    public com.google.gwt.dom.builder.shared.HeadingBuilder startH5()
    {
        return inner.startH5();
    }

    @Override
    public com.google.gwt.dom.builder.shared.HeadingBuilder startH6()
    {
        return inner.startH6();
    }

    @Override
    public com.google.gwt.dom.builder.shared.HRBuilder startHR()
    {
        return inner.startHR();
    }

    @Override
    public com.google.gwt.dom.builder.shared.HeadBuilder startHead()
    {
        return inner.startHead();
    }

    @Override
    public com.google.gwt.dom.builder.shared.InputBuilder startHiddenInput()
    {
        return inner.startHiddenInput();
    }

    @Override
    public com.google.gwt.dom.builder.shared.IFrameBuilder startIFrame()
    {
        return inner.startIFrame();
    }

    @Override
    public com.google.gwt.dom.builder.shared.ImageBuilder startImage()
    {
        return inner.startImage();
    }

    @Override
    public com.google.gwt.dom.builder.shared.InputBuilder startImageInput()
    {
        return inner.startImageInput();
    }

    @Override
    public com.google.gwt.dom.builder.shared.LIBuilder startLI()
    {
        return inner.startLI();
    }

    @Override
    public com.google.gwt.dom.builder.shared.LabelBuilder startLabel()
    {
        return inner.startLabel();
    }

    @Override
    public com.google.gwt.dom.builder.shared.LegendBuilder startLegend()
    {
        return inner.startLegend();
    }

    @Override
    public com.google.gwt.dom.builder.shared.LinkBuilder startLink()
    {
        return inner.startLink();
    }

    @Override
    public com.google.gwt.dom.builder.shared.MapBuilder startMap()
    {
        return inner.startMap();
    }

    @Override
    public com.google.gwt.dom.builder.shared.MetaBuilder startMeta()
    {
        return inner.startMeta();
    }

    @Override
    public com.google.gwt.dom.builder.shared.OListBuilder startOList()
    {
        return inner.startOList();
    }

    @Override
    public com.google.gwt.dom.builder.shared.OptGroupBuilder startOptGroup()
    {
        return inner.startOptGroup();
    }

    @Override
    public com.google.gwt.dom.builder.shared.OptionBuilder startOption()
    {
        return inner.startOption();
    }

    @Override
    public com.google.gwt.dom.builder.shared.ParagraphBuilder startParagraph()
    {
        return inner.startParagraph();
    }

    @Override
    public com.google.gwt.dom.builder.shared.ParamBuilder startParam()
    {
        return inner.startParam();
    }

    @Override
    public com.google.gwt.dom.builder.shared.InputBuilder startPasswordInput()
    {
        return inner.startPasswordInput();
    }

    @Override
    public com.google.gwt.dom.builder.shared.PreBuilder startPre()
    {
        return inner.startPre();
    }

    /**
     * The push, reset and submit buttons are button elements with their own ButtonBuilder, unlike
     * the matching input starts that return an InputBuilder.
     */
    @Override
    public com.google.gwt.dom.builder.shared.ButtonBuilder startPushButton()
    {
        return inner.startPushButton();
    }

    @Override
    public com.google.gwt.dom.builder.shared.QuoteBuilder startQuote()
    {
        return inner.startQuote();
    }

    /**
     * The only start that takes an argument: the group name of a radio input is fixed at creation,
     * so it cannot be set later through attribute calls.
     */
    @Override
    public com.google.gwt.dom.builder.shared.InputBuilder startRadioInput(String name)
    {
        return inner.startRadioInput(name);
    }

    @Override
    public com.google.gwt.dom.builder.shared.ButtonBuilder startResetButton()
    {
        return inner.startResetButton();
    }

    @Override
    public com.google.gwt.dom.builder.shared.InputBuilder startResetInput()
    {
        return inner.startResetInput();
    }

    @Override
    public com.google.gwt.dom.builder.shared.ScriptBuilder startScript()
    {
        return inner.startScript();
    }

    @Override
    public com.google.gwt.dom.builder.shared.SelectBuilder startSelect()
    {
        return inner.startSelect();
    }

    @Override
    public com.google.gwt.dom.builder.shared.SourceBuilder startSource()
    {
        return inner.startSource();
    }

    @Override
    public com.google.gwt.dom.builder.shared.SpanBuilder startSpan()
    {
        return inner.startSpan();
    }

    @Override
    public com.google.gwt.dom.builder.shared.StyleBuilder startStyle()
    {
        return inner.startStyle();
    }

    @Override
    public com.google.gwt.dom.builder.shared.ButtonBuilder startSubmitButton()
    {
        return inner.startSubmitButton();
    }

    @Override
    public com.google.gwt.dom.builder.shared.InputBuilder startSubmitInput()
    {
        return inner.startSubmitInput();
    }

    @Override
    public com.google.gwt.dom.builder.shared.TableSectionBuilder startTBody()
    {
        return inner.startTBody();
    }

    @Override
    public com.google.gwt.dom.builder.shared.TableCellBuilder startTD()
    {
        return inner.startTD();
    }

    @Override
    public com.google.gwt.dom.builder.shared.TableSectionBuilder startTFoot()
    {
        return inner.startTFoot();
    }

    @Override
    public com.google.gwt.dom.builder.shared.TableCellBuilder startTH()
    {
        return inner.startTH();
    }

    @Override
    public com.google.gwt.dom.builder.shared.TableSectionBuilder startTHead()
    {
        return inner.startTHead();
    }

    @Override
    public com.google.gwt.dom.builder.shared.TableRowBuilder startTR()
    {
        return inner.startTR();
    }

    @Override
    public com.google.gwt.dom.builder.shared.TableBuilder startTable()
    {
        return inner.startTable();
    }

    @Override
    public com.google.gwt.dom.builder.shared.TableCaptionBuilder startTableCaption()
    {
        return inner.startTableCaption();
    }

    @Override
    public com.google.gwt.dom.builder.shared.TextAreaBuilder startTextArea()
    {
        return inner.startTextArea();
    }

    @Override
    public com.google.gwt.dom.builder.shared.InputBuilder startTextInput()
    {
        return inner.startTextInput();
    }

    @Override
    public com.google.gwt.dom.builder.shared.UListBuilder startUList()
    {
        return inner.startUList();
    }

    @Override
    public com.google.gwt.dom.builder.shared.VideoBuilder startVideo()
    {
        return inner.startVideo();
    }

    /**
     * The StylesBuilder writes into the style attribute of the element currently open in the inner
     * builder.
     */
    @Override
    public com.google.gwt.dom.builder.shared.StylesBuilder style()
    {
        return inner.style();
    }

    /**
     * Forwarded as an int; the inner builder writes it as the tabindex attribute.
     */
    @Override
    public ElementBuilder tabIndex(int tabIndex)
    {
        return inner.tabIndex(tabIndex);
    }

    /**
     * The inner builder escapes the text before it goes into the HTML, so markup characters appear
     * literally on the page.
     */
    @Override
    public ElementBuilder text(String text)
    {
        return inner.text(text);
    }

    @Override
    public ElementBuilder title(String title)
    {
        return inner.title(title);
    }

    /**
     * Starts an element whose tag name the inner builder uses as given; the caller must close it
     * with end(tagName) using the same name.
     */
    @Override
    public ElementBuilder trustedStart(String tagName)
    {
        return inner.trustedStart(tagName);
    }
}
