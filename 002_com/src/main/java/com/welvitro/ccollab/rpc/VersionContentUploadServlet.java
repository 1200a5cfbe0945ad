/*
 * Accepts an HTTP POST that uploads the content of one version in a changelist and stores it on
 * that Version. doPost checks, in order, that there is a current user, that the session holds a
 * save request for the changelist, that the version belongs to that changelist and that its path
 * matches no restricted pattern; each failed check ends the request with an error status before
 * the body is read. A raw application/octet-stream body then goes to uploadFromXHR, a multipart
 * body or Flash user agent to uploadFromMultipart, and any Throwable becomes a 500 reply through
 * writeError.
 */
package com.welvitro.ccollab.rpc;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.util.FilePatternList;
import com.welvitro.util.Hashing;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VersionContentUploadServlet extends HttpServlet {

  @SuppressWarnings("UnusedDeclaration")
  private static final long serialVersionUID = -8912747061978249925L;
  private static final Log LOG = LogFactory.getLog(VersionContentUploadServlet.class);


  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    User currentUser = CollabReusable.getCurrentUser();
    if (currentUser == null) {
      resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    Engine engine = currentUser.getEngine();
    String contentType = req.getContentType();
    String userAgent = req.getHeader("user-agent");

    final HttpSession session = req.getSession();

    String changelistId = req.getParameter("changelistId");
    // The session must already hold an attribute keyed by the changelist id, e.g. changelistId 42
    // looks up "save-request-42"; only its presence is checked, not its value.
    Object saveRequest = session.getAttribute("save-request-" + changelistId);
    if (saveRequest == null) {
      resp.sendError(HttpServletResponse.SC_FORBIDDEN, "There is no save request for changelist " + changelistId + " for user " + currentUser.getLogin());
      return;
    }
    String versionId = req.getParameter("versionId");

    try {
      // A missing or non-numeric versionId or changelistId throws NumberFormatException, which the
      // Throwable catch turns into a 500 reply.
      Version version = engine.loadEngineObjectById(Version.class, Integer.valueOf(versionId));
      if (version.getChangelistId() != Integer.parseInt(changelistId)) {
        resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Version " + versionId + " is not in changelist " + changelistId);
        return;
      }
      FilePatternList restrictedPatternList = FilePatternList.fromString(engine.getSystemGlobals().getRestrictedFilePatterns());

      // Checked on every request before the body is read, so a blocked path gets 415 and nothing
      // is stored.
      if (restrictedPatternList.matches(version.getFilePath())) {
        resp.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, "File with such extension is not allowed to be upload on server");
        return;
      }

      // startsWith lets a charset or other parameter follow the media type. A request matching
      // neither branch stores nothing yet still gets 200 with an empty body.
      if (contentType != null && contentType.startsWith("application/octet-stream")) {
        uploadFromXHR(version, req);
      } else if (ServletFileUpload.isMultipartContent(req) || (userAgent != null && userAgent.contains("Flash"))) {
        uploadFromMultipart(version, req);
      }

      resp.setStatus(HttpServletResponse.SC_OK);
      resp.setContentLength(0);
    } catch (Throwable e) {
      writeError(resp, e);
    }
  }

  /**
   * Answers 500 as plain text with the failure message, or the throwable's toString when the
   * message is null or empty, plus the stack trace; if writing fails it logs that and falls back
   * to sendError.
   */
  private void writeError(HttpServletResponse response, Throwable failure) throws IOException {
    response.setContentType("text/plain");
    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    StringBuilder message = new StringBuilder();
    String failureMessage = failure.getMessage();
    if (Strings.isNullOrEmpty(failureMessage)) {
      failureMessage = failure.toString();
    }
    message.append("Unexpected error while uploading file: ").append(failureMessage);
    message.append("\nCaused by:\n").append(Throwables.getStackTraceAsString(failure));
    try {
      LOG.error("Error while uploading file", failure);
      response.getWriter().print(message.toString());
    } catch (IOException e) {
      LOG.error("Unexpected exception while trying to write error message", e);
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, failure.getMessage());
    }
  }

  /**
   * Reads the whole body into memory, offers its MD5 to setContentByMd5 and only calls setContent
   * with the bytes when that returns false.
   */
  private void uploadFromXHR(Version version, HttpServletRequest req) throws IOException {
    InputStream is = null;
    try {
      is = req.getInputStream();
      byte[] bytes = IOUtils.toByteArray(is);
      String md5Sum = Hashing.getMD5(bytes);
      if (!version.setContentByMd5(md5Sum)) {
        version.setContent(bytes);
      }
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Uses disk-backed items, skips plain form fields and stores only the first file item with the
   * same MD5-first rule; the break makes later file items ignored.
   */
  private void uploadFromMultipart(Version version, HttpServletRequest req) throws FileUploadException, IOException {
    ServletFileUpload fileUpload = new ServletFileUpload(new DiskFileItemFactory());

    List<FileItem> items = fileUpload.parseRequest(req);
    for (FileItem item : items) {
      if (item.isFormField()) {
        continue;
      }

      InputStream data = null;
      try {
        data = item.getInputStream();
        byte[] bytes = IOUtils.toByteArray(data);
        String md5Sum = Hashing.getMD5(bytes);
        if (!version.setContentByMd5(md5Sum)) {
          version.setContent(bytes);
        }
      } finally {
        IOUtils.closeQuietly(data);
      }
      break;
    }
  }
}
