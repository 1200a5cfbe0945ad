package com.welvitro.ccollab.datamodel.remotesystem.httpmethod;

import org.apache.http.client.methods.HttpPost;

/**
 * DELETE request with a body, which HttpDelete cannot carry. It extends HttpPost only to carry the
 * body; the method sent is DELETE.
 */
public class DeleteMethodWithBody extends HttpPost {
    @Override
    public String getMethod() {
        return "DELETE";
    }
}
