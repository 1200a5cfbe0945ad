/*
 * Renders a fixed-size, non-closable dialog holding a message div and an Ext progress bar, and
 * builds JavaScript strings that drive it from a server-side progress monitor. emit has to run on
 * the page first, because the update, polling and cancel scripts refer to the element IDs and
 * JavaScript variables it creates. The updater task polls the server, passes each response through
 * getJsUpdateProgress and reschedules itself until the cancel script sets its flag.
 */
package com.welvitro.extjs.progress;

import com.welvitro.ccollab.controllers.ajax.AjaxServerProgressReport;
import com.welvitro.extjs.dialog.Dialog;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IHtmlObject;
import com.welvitro.util.SmartBearUtils;

import java.io.IOException;

public class ProgressDialog implements IHtmlObject
{
    /**
     * Every element ID and JavaScript variable name is built from the dialog's unique name, so the
     * message div, bar div, bar object and update task of one dialog share one prefix.
     */
    public ProgressDialog(String containerId)
    {
        _dialog = new Dialog(containerId, "Progress");
        _progressMessageId = _dialog.getUniqueName() + "Message";
        _progressBarId = _dialog.getUniqueName() + "ProgressBar";
        _progressBarVar = _progressBarId + "Obj";
        _varUpdateTask = _progressBarId + "UpdateTask";
    }


    private Dialog getDialog()
    {
        return _dialog;
    }

    /**
     * Both arguments are JavaScript expressions spliced in verbatim, so a literal message must
     * arrive already quoted, as in "'Lost connection to server.'". Each call also re-shows the
     * dialog.
     */
    public String getJsUpdateProgress(String jsPercentDone, String jsMessage)
    {
        // The label is concatenated in the browser: with jsPercentDone "r.pct" and r.pct equal to
        // 45, the bar gets fraction 45/100.0 = 0.45 and text "45%".
        String jsStringBarMessage = jsPercentDone + "+'%'";
        return "Ext.fly('" + _progressMessageId + "').update(" + jsMessage + ");\n" +
               _progressBarVar + ".updateProgress(" + jsPercentDone + "/100.0," + jsStringBarMessage + ");\n" +
               getDialog().getShowDialogJavascript() + ";\n";
    }

    public String getJsCreateUpdaterTask(String jsMonitorId, long updateDelayMillis)
    {
        String jsPercent = "r.pct";
        String jsText = "r.msg";
        

        //Only poll the server for updates at most once every 10ms, and at least every 10s
        updateDelayMillis = SmartBearUtils.limit(updateDelayMillis, MIN_PROGRESS_UPDATE_FREQUENCY_MILLIS, MAX_PROGRESS_UPDATE_FREQUENCY_MILLIS);

        // wasCanceled is checked before each reschedule, so a response that arrives after
        // cancellation does not queue another poll.
        String jsScheduleUpdate = "if(!"+_varUpdateTask +".wasCanceled){"+_varUpdateTask +".delay( " + updateDelayMillis + " );}";

        // The JSON reply is read as r.success, r.pct and r.msg. On failure the bar drops to 0 with
        // a connection message, and polling goes on unless canceled.
        String js = "Ext.Ajax.request({\n" +
                    " url: 'ajax'\n" +
                    ",params: {\n" +
                    " page : '" + SmartBearUtils.getLastJavaClassComponent(AjaxServerProgressReport.class.getName()) + "'\n" +
                    "," + "monitorGuid" + " : " + jsMonitorId + "\n" +
                    "}\n" +
                    ",success: function(r) {\n" +
                    "r = Ext.util.JSON.decode( r.responseText );\n" +
                    "if ( r.success && !" + _varUpdateTask +".wasCanceled ) { \n" +
                    getJsUpdateProgress(jsPercent, jsText) +
                    "}\n" +
                    jsScheduleUpdate +
                    "}\n" +
                    ",failure: function(r) {\n" +
                    "if ( !"+_varUpdateTask +".wasCanceled ) { \n" +
                    getJsUpdateProgress("0", "'Lost connection to server.'") + "\n" +
                    jsScheduleUpdate +
                    "}\n" +
                    "}\n" +
                    "});\n";

        // schedule first update
        js = _varUpdateTask + " = new Ext.util.DelayedTask( function() { " + js + " } );\n" +
             jsScheduleUpdate;

        // In the returned script the task variable is assigned before the first delay call, since
        // that call and every reschedule look the task up by name.
        return js;
    }

    /**
     * Setting the flag as well as calling cancel() matters because an Ajax callback already in
     * flight checks the flag, not the task's timer.
     */
    public String getJsCancelUpdateFromServer()
    {
        return _varUpdateTask + ".wasCanceled = true;" +
               _varUpdateTask + ".cancel();\n" +
               getDialog().getCloseDialogJavascript() + ";\n";
    }

    public void emit(HtmlWriter out) throws IOException
    {
        getDialog().setWidth(PROGRESS_DIALOG_WIDTH);
        getDialog().setHeight(PROGRESS_DIALOG_HEIGHT);
        getDialog().setResizable(false);
        getDialog().setClosable(false);
        getDialog().emitDialog(out, new Dialog.DialogContent() {
            public void emitContent(HtmlWriter out) throws IOException {
                out.println("<div class=\"ProgressMessage\" id=\"" + _progressMessageId + "\">My Message</div>");
                out.println("<center><div class=\"ProgressBar\" id=\"" + _progressBarId +"\"></div></center>");
            }
        });
        getDialog().emit(out);

        out.printJavaScriptStart();
        // Create the progress bar once the page is ready
        out.println("Ext.onReady( function() { " );
        // The bar is built inside Ext.onReady because renderTo needs the bar div written above to
        // exist in the DOM.
        out.println("  " + _progressBarVar + " = new Ext.ProgressBar({");
        out.println("    renderTo: \"" + _progressBarId + "\",");
        out.println("    width: " + PROGRESS_BAR_WIDTH + ",");
        out.println("    height: "  + PROGRESS_BAR_HEIGHT);
        out.println("  });");
        out.println("  " + _progressBarVar + ".isCanceled = false;");
        out.println("});");
        out.printJavaScriptEnd();
    }

    private final Dialog _dialog;
    private final String _varUpdateTask;
    private final String _progressMessageId;
    private final String _progressBarId;
    private final String _progressBarVar;

    private static final int PROGRESS_DIALOG_HEIGHT = 110;
    private static final int PROGRESS_DIALOG_WIDTH = 370;
    private static final int DIALOG_INTERNAL_MARGIN = 20;
    private static final int PROGRESS_BAR_HEIGHT = 18;
    /**
     * The bar width is the dialog width less the margin: 370 - 20 = 350.
     */
    private static final int PROGRESS_BAR_WIDTH = PROGRESS_DIALOG_WIDTH - DIALOG_INTERNAL_MARGIN;
    private static final long MIN_PROGRESS_UPDATE_FREQUENCY_MILLIS = 10;
    private static final long MAX_PROGRESS_UPDATE_FREQUENCY_MILLIS = 10000;
}
