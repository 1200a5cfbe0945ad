package com.welvitro.ccollab.jsonrpc.impl;

/**
 * An error answered to a JSON-RPC command: a code, such as "RequiredValue", and a message.
 */
public class JsonError extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final String code;

  public JsonError(String code, String message) {
    super(message);
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
