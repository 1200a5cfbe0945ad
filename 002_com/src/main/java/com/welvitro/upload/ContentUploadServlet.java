/*
 * Handles POSTs from a logged-in user by parsing the multipart body. Each uploaded file part's
 * stream goes to ZipProcessor together with the user's engine's large-object store, and plain form
 * fields are skipped. An empty 200 response is sent only if every part went through without an
 * exception. Unreadable multipart data becomes a ServletException.
 */
package com.welvitro.upload;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.User;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Receives the zip of file contents that the XML-RPC client posts to "contentupload": each entry,
 * named by its md5, is saved to the large-object store.
 */
public class ContentUploadServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        User currentUser = CollabReusable.getCurrentUser();
        // The check comes before parsing, so a request without a current user never has its body
        // parsed.
        if (currentUser == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Not logged in");
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(req);
            for (FileItem item : items) {
                if (!item.isFormField())
                    ZipProcessor.process(item.getInputStream(), currentUser.getEngine().getLargeObjectStore());
            }
        } catch (FileUploadException e) {
            // The cause is kept so the container's log shows the underlying parse failure.
            throw new ServletException("Could not read the uploaded data: " + e.getMessage(), e);
        }
        // A zero content length tells the client there is no body to read.
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentLength(0);
    }
}
