// Stand-in for the PDF rendering library's com.solvalio.pdf.PDFPermissionException (not served by any registry).
package com.solvalio.pdf;

public class PDFPermissionException extends PDFException {
    private static final long serialVersionUID = 1L;

    public PDFPermissionException(String message) {
        super(message, null);
    }
}
