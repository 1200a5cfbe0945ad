// Stand-in for the PDF rendering library's com.solvalio.pdf.PDFException (not served by any registry).
package com.solvalio.pdf;

public class PDFException extends Exception {
    private static final long serialVersionUID = 1L;

    public PDFException(String message, Throwable cause) {
        super(message, cause);
    }
}
