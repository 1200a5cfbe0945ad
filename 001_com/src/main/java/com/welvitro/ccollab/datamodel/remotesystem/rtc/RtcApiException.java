/*
 * IOException that carries the HTTP status of a failed RTC call, so callers can branch on
 * getResponseCode.
 */
package com.welvitro.ccollab.datamodel.remotesystem.rtc;

import java.io.IOException;

public class RtcApiException extends IOException {
    private int responseCode;

    public RtcApiException(String message, Integer responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
