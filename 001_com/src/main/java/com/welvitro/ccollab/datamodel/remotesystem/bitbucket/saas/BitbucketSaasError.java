/*
 * Bean for the hosted Bitbucket API's error JSON. The nested Detail class holds the message found
 * under the error key.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas;

/**
 * Error body of the hosted API: {"type": "error", "error": {"message": ...}}.
 */
public class BitbucketSaasError {
    private String type;
    private Detail error;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Detail getError() {
        // Null when the body had no error object, so getError().getMessage() needs a null check on
        // getError() first.
        return error;
    }

    public void setError(Detail error) {
        this.error = error;
    }

    public static class Detail {
        private String message;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
