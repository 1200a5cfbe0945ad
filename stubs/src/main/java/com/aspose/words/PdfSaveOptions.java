// Stand-in for the word-processing library's com.aspose.words.PdfSaveOptions (not served by any registry).
package com.aspose.words;

public class PdfSaveOptions {
    private IWarningCallback warningCallback;

    public void setWarningCallback(IWarningCallback warningCallback) {
        this.warningCallback = warningCallback;
    }
}
