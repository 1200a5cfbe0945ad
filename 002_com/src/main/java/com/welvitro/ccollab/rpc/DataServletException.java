package com.welvitro.ccollab.rpc;

import javax.servlet.ServletException;

/**
 * The data servlet could not write the data it was asked for.
 */
public class DataServletException extends ServletException {

    private static final long serialVersionUID = 1L;

    public DataServletException(String message, Throwable cause) {
        super(message, cause);
    }
}
