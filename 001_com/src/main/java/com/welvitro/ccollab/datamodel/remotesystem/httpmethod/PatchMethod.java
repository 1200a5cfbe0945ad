package com.welvitro.ccollab.datamodel.remotesystem.httpmethod;

import org.apache.http.client.methods.HttpPost;

/**
 * PATCH request with a body. It extends HttpPost only to carry the body; the method sent is PATCH.
 */
public class PatchMethod extends HttpPost {
    @Override
    public String getMethod() {
        return "PATCH";
    }
}
