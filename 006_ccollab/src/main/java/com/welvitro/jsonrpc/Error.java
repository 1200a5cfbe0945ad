package com.welvitro.jsonrpc;

/**
 * An error written as JSON: a code, a message and any data that goes with it.
 */
public interface Error {
    String getCode();

    String getMessage();

    Object getData();
}
