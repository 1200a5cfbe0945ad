/*
 * Generates the HTML and JavaScript for Ext JS windows and message boxes. Static helpers build
 * Ext.MessageBox.show calls for message, yes/no confirmation and text prompts, encoding the title,
 * message and default value as JS string literals, and also as HTML attribute values when the
 * script goes inside an attribute. Each instance holds window settings, starting from the
 * defaults, under a JS variable name dlgN taken from a static counter. emitDialog writes the
 * hidden container markup and its content, and emit writes an Ext.onReady script that builds an
 * Ext.Window on that container and assigns it to the variable. The show and close helpers return
 * JS that refers to the same variable.
 */
package com.welvitro.extjs.dialog;

import com.welvitro.extjs.AbstractExtJsControl;
import com.welvitro.html.HtmlWriter;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;

/**
 * <p>Implements the base Ext JS dialog styles.
 */
public final class Dialog extends AbstractExtJsControl
{

    /**
     * DEFAULT_WIDTH is also the fixed width of every message box.
     */
    private static final int DEFAULT_WIDTH = 300;
    private static final int DEFAULT_HEIGHT = 100;
    private static final int DEFAULT_MINWIDTH = 100;
    private static final int DEFAULT_MINHEIGHT = 50;
    private static final boolean DEFAULT_MODAL = true;
    private static final boolean DEFAULT_RESIZABLE = true;
    private static final boolean DEFAULT_CLOSABLE = true;

    private static final String MESSAGEBOX_BUTTONS_OK = "Ext.MessageBox.OK";
    private static final String MESSAGEBOX_BUTTONS_OKCANCEL = "Ext.MessageBox.OKCANCEL";
    private static final String MESSAGEBOX_BUTTONS_YESNO = "Ext.MessageBox.YESNO";

    /**
     * Single OK button; the callback's first argument is true when OK is pressed.
     */
    public static String getMessageDialogJs(boolean inAttribute, String htmlTitle, String htmlMessage, String onCloseFunction)
    {
        return getMessageBoxJs(inAttribute, htmlTitle, htmlMessage, onCloseFunction, MESSAGEBOX_BUTTONS_OK, false, false, null);
    }

    public static String getConfirmDialogJs(boolean inAttribute, String htmlTitle, String htmlMessage, String onCloseFunction)
    {
        // Yes/No buttons; the callback receives true for Yes and false for No.
        return getMessageBoxJs(inAttribute, htmlTitle, htmlMessage, onCloseFunction, MESSAGEBOX_BUTTONS_YESNO, false, false, null);
    }

    public static String getTextInputDialogJs(boolean inAttribute, String htmlTitle, String htmlMessage, String onCloseFunction, String defaultString, boolean multiLine)
    {
        // OK/Cancel prompt; the entered text is the callback's second argument.
        return getMessageBoxJs(inAttribute, htmlTitle, htmlMessage, onCloseFunction, MESSAGEBOX_BUTTONS_OKCANCEL, true, multiLine, defaultString);
    }


    private static String getMessageBoxJs(boolean inAttribute, String htmlTitle, String htmlMessage, String onCloseFunction, String buttons, boolean prompt, boolean multiline, String defaultString)
    {
        // Each value is first made into a quoted JS literal; when inAttribute is set, the whole
        // literal, quotes included, is encoded again for the HTML attribute that will carry the
        // script.
        String jsConstantTitle = "'" + ESAPI.encoder().encodeForJavaScript(htmlTitle) + "'";
        String jsConstantMessage = "'" + ESAPI.encoder().encodeForJavaScript(htmlMessage) + "'";
        String jsConstantValue = "'" + ESAPI.encoder().encodeForJavaScript(defaultString) + "'";

        if (inAttribute)
        {
            Encoder encoder = ESAPI.encoder();
            jsConstantTitle = encoder.encodeForHTMLAttribute(jsConstantTitle);
            jsConstantMessage = encoder.encodeForHTMLAttribute(jsConstantMessage);
            jsConstantValue = encoder.encodeForHTMLAttribute(jsConstantValue);
        }

        // onCloseFunction is a JS expression evaluated into __clbk and called with (pressed ok or
        // yes, entered text). For example, Yes gives true, while No or Cancel gives false. A blank
        // value adds no fn option.
        String scriptPart = StringUtils.isNotBlank(onCloseFunction) ?
                ",fn: function(__btn,__text){var __clbk=" + onCloseFunction + "; __clbk(__btn=='ok'||__btn=='yes',__text);}" :
                "";
        String promptPart = prompt ? ",prompt: true" : "";
        String multilinePart = multiline ? ",multiline: true" : "";
        // The default value is added only when it is non-empty.
        String valuePart = StringUtils.isNotEmpty(defaultString) ? ",value: " + jsConstantValue + "," : "";

        // For example, getMessageDialogJs(false, "T", "M", null) yields
        // Ext.MessageBox.show({title:'T',msg:'M',buttons: Ext.MessageBox.OK,width: 300}).
        return "Ext.MessageBox.show({title:" + jsConstantTitle + "," +
                "msg:" + jsConstantMessage + "," +
                "buttons: " + buttons + "," +
                "width: " + DEFAULT_WIDTH + scriptPart + promptPart + multilinePart + valuePart +
                "})";
    }


    private String title;
    private int height;
    private int width;
    private int minHeight;
    private int minWidth;
    private boolean modal;
    boolean resizable;
    boolean closable;
    private String onClose;

    /**
     * The JS global that holds this window; it is assigned once and used by emit and by both show
     * and close.
     */
    private final String varDialog;

    public Dialog(String containerId, String title)
    {
        super(containerId);

        this.title = title;

        // The counter is static, so names stay unique across all instances in the JVM.
        varDialog = getUniqueDialogVariable();
        height = DEFAULT_HEIGHT;
        width = DEFAULT_WIDTH;
        minHeight = DEFAULT_MINHEIGHT;
        minWidth = DEFAULT_MINWIDTH;
        modal = DEFAULT_MODAL;
        resizable = DEFAULT_RESIZABLE;
        closable = DEFAULT_CLOSABLE;
    }

    public String getUniqueName()
    {
        return varDialog;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getMinHeight()
    {
        return minHeight;
    }

    public void setMinHeight(int minHeight)
    {
        this.minHeight = minHeight;
    }

    public int getMinWidth()
    {
        return minWidth;
    }

    public void setMinWidth(int minWidth)
    {
        this.minWidth = minWidth;
    }

    public boolean isModal()
    {
        return modal;
    }

    public void setModal(boolean modal)
    {
        this.modal = modal;
    }

    public void setResizable(boolean resizable)
    {
        this.resizable = resizable;
    }

    public boolean isResizable()
    {
        return resizable;
    }

    public void setClosable(boolean closable)
    {
        this.closable = closable;
    }

    public boolean isClosable()
    {
        return closable;
    }

    public void setOnClose(String onClose)
    {
        this.onClose = onClose;
    }


    public void emit(HtmlWriter out) throws IOException
    {
        // The container id is encoded as a JS string literal because it is placed directly in the
        // el option.
        String jsConstantId = Strings.encodeJsStringInScript(getContainerId());
        out.printJavaScriptStart();
        out.println("Ext.onReady( function() { ");
        out.println("  " + varDialog + " = new Ext.Window({");
        // onClose becomes the window's hide listener; since closeAction is 'hide', closing hides
        // the window and runs onClose, and the window can be shown again.
        if (StringUtils.isNotBlank(onClose))
            out.println("    listeners: { hide: " + onClose + " },");

        out.println("    el: " + jsConstantId + ",");
        out.println("    height: " + getHeight() + ",");
        out.println("    width: " + getWidth() + ",");
        out.println("    minHeight: " + getMinHeight() + ",");
        out.println("    minWidth: " + getMinWidth() + ",");
        out.println("    modal: " + isModal() + ",");
        out.println("    resizable: " + isResizable() + ",");
        out.println("    closable: " + isClosable() + ",");
        out.println("    proxyDrag: true,");
        out.println("    shadow: true,");
        out.println("    closeAction: 'hide',");
        out.println("    layout: 'fit',");
        out.println("    plain: true");
        out.println("  });");
        out.println("});");
        out.printJavaScriptEnd();
    }

    public void emitDialog(HtmlWriter out, DialogContent content) throws IOException
    {
        // The container starts hidden with x-hidden until the Ext.Window created by emit takes it
        // over; the title is HTML-encoded.
        out.print("<div id=\"").print(getContainerId()).println("\" class=\"x-hidden\">");
        out.print("<div class=\"x-window-header\">").print(ESAPI.encoder().encodeForHTML(getTitle())).println("</div>");
        out.print("<div class=\"x-window-body\">");
        content.emitContent(out);
        out.println("</div></div>");
    }

    public String getShowDialogJavascript()
    {
        return varDialog + ".show()";
    }

    public String getCloseDialogJavascript()
    {
        // Hides the window only when it is visible, so the script can run at any time.
        return "if ( " + varDialog + ".isVisible() ) { " + varDialog + ".hide(); }";
    }

    private static String getUniqueDialogVariable()
    {
        // The first dialog created is named dlg1 because incrementAndGet starts from 0.
        return "dlg" + dialogCounter.incrementAndGet();
    }

    public static abstract class DialogContent
    {
        public abstract void emitContent(HtmlWriter out) throws IOException;
    }

    /**
     * Shared by every instance; AtomicInteger keeps numbering unique even when windows are created
     * concurrently.
     */
    private static final AtomicInteger dialogCounter = new AtomicInteger(0);

}
