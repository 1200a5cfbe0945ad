package com.welvitro.ccollab.datamodel.remotesystem.azure.api;

/**
 * Error body: the message and the type key naming the server-side exception.
 */
public class AzureError {
    private String message;
    private String typeKey;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTypeKey() {
        return typeKey;
    }

    public void setTypeKey(String typeKey) {
        this.typeKey = typeKey;
    }
}
