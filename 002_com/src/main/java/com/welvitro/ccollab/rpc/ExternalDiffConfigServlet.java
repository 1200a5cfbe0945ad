/*
 * Serves a zip archive that describes a diff for an external diff viewer, and builds the relative
 * URLs and HTML links that lead back to it. service() takes either explicit before and after
 * version ids, or a review plus one or more changelist ids. It checks access to each version or
 * changelist, then writes either a plain-text error or a zip holding a manifest entry and the
 * content of each version. The URL builders and service() share the same parameter-name constants,
 * so the query strings they produce are the ones service() reads back. Each request ends with
 * CollabReusable.closeSession in a finally block, whatever the outcome.
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelist;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelistFactory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;
import com.welvitro.ccollab.html.Icon;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.collab.filetypes.CollabDiffConfigManifest;
import com.welvitro.collections.Pair;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class ExternalDiffConfigServlet extends HttpServlet
{
  private static final long serialVersionUID = -2565729794935198439L;
  /**
   * Relative path segment that starts each generated URL; it has no leading slash, so a link
   * resolves against the page that contains it.
   */
  private final static String SERVLET_NAME = "externaldiff";
  /**
   * Query parameter names shared by the URL builders and by service(); changelistid may repeat,
   * while the others are read as single values.
   */
  private static final String REVIEW_ID_PARAM = "reviewid";
  private static final String BEFORE_VERSION_ID_PARAM = "beforeversionid";
  private static final String AFTER_VERSION_ID_PARAM = "afterversionid";
  private final static String CHANGELIST_ID_PARAM = "changelistid";

  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    try
    {
      // Runs before any engine lookup below; the finally block closes the session whether or not
      // the request succeeds.
      CollabReusable.init(request);
      // Both sides start as empty sets rather than null, so a request with only one version id
      // still reaches the zip code with one side empty, and that case takes the multi-file branch.
      Set<Version> beforeVersions = Collections.emptySet();
      Set<Version> afterVersions = Collections.emptySet();
      Review review = null;
      String errorMessage = null;
      String beforeVersionId = request.getParameter(BEFORE_VERSION_ID_PARAM);
      String afterVersionId = request.getParameter(AFTER_VERSION_ID_PARAM);
      String[] changelistIds = request.getParameterValues(CHANGELIST_ID_PARAM);
      String reviewId = request.getParameter(REVIEW_ID_PARAM);

      if (StringUtils.isNotBlank(beforeVersionId))
      {
        // A non-numeric id parses to the default 0; the lookup result is then checked for null.
        Version beforeVersion = CollabReusable.getEngine(request).loadEngineObjectById(Version.class, NumberUtils
            .parseInteger(beforeVersionId, 0));
        if (beforeVersion == null)
        {
          errorMessage = "error: invalid before version";
        }
        else
        {
          // A non-null result is the reason access is denied, and it is sent back as the response
          // text unchanged.
          String whyNotAllowed = CollabUtils.getWhyNotAllowedToAccessVersionContent(beforeVersion, request);
          if (whyNotAllowed != null)
            errorMessage = whyNotAllowed;
          else
            beforeVersions = Collections.singleton(beforeVersion);
        }
      }

      if (StringUtils.isNotBlank(afterVersionId))
      {
        Version afterVersion = CollabReusable.getEngine(request).loadEngineObjectById(Version.class, NumberUtils
            .parseInteger(afterVersionId, 0));
        if (afterVersion == null)
        {
          errorMessage = "error: invalid after version";
        }
        else
        {
          String whyNotAllowed = CollabUtils.getWhyNotAllowedToAccessVersionContent(afterVersion, request);
          if (whyNotAllowed != null)
            errorMessage = whyNotAllowed;
          else
            afterVersions = Collections.singleton(afterVersion);
        }
      }

      // Unlike the version ids, the review id is only checked for presence and not for blankness,
      // so an empty reviewid still goes through the lookup with parsed id 0.
      if (reviewId != null)
      {
        review = CollabReusable.getEngine(request).loadEngineObjectById(Review.class, NumberUtils
            .parseInteger(reviewId, 0));
        if (review == null)
          errorMessage = "error: invalid review";
      }
      
      // Changelist ids are used only together with a loaded review; when every changelist passes,
      // the versions they yield replace any set from the explicit version ids.
      if (changelistIds != null && (review != null))
      {
        List<Changelist> changelists = new ArrayList<Changelist>(changelistIds.length);
        // Stops at the first id that fails to load or whose content the user may not access,
        // leaving that reason as the error.
        for (String changelistId : changelistIds)
        {
          Changelist changelist = CollabReusable.getEngine(request).loadEngineObjectById(Changelist.class, NumberUtils
              .parseInteger(changelistId, 0));
          if (changelist == null)
          {
            errorMessage = "error: invalid changelist";
            break;
          }
          errorMessage = CollabUtils.getWhyNotAllowedToAccessChangelistContent(changelist, request);
          if (errorMessage != null)
            break;
          changelists.add(changelist);
        }
        if (errorMessage == null)
        {
          // Turns each file in the combined changelists into a before and an after version, chosen
          // for the current user.
          Pair<Set<Version>, Set<Version>> versions = getVersionsToDiff(review, CollabReusable.getCurrentUser(),
              changelists);
          beforeVersions = versions.getA();
          afterVersions = versions.getB();
        }
      }

      // Every successful response needs a review, since the review id names the download and the
      // review feeds the manifest; without one the request is rejected even if versions were
      // resolved.
      if (review == null || beforeVersions == null || afterVersions == null)
      {
        errorMessage = "Invalid request.";
      }
      
      if (errorMessage != null)
      {
        // Errors go back as plain text in the body, not as an HTTP error status.
        response.setContentType("text/plain");
        response.setHeader("Content-Disposition", ""); //or else, error will be downloaded as a file
        response.getOutputStream().write(errorMessage.getBytes());
      }
      else
      {
        response.setContentType("application/vnd.smartbear.cc-diff");
        ServletUtils.setNoCache(response);

        // Exactly one version on each side gives a single-file archive named by both ids; any
        // other mix, including one empty side, takes the multi-file branch.
        if (beforeVersions.size() == 1 && afterVersions.size() == 1)
        {
          Version beforeVersion = SmartBearUtils.getFirstObject(beforeVersions);
          Version afterVersion = SmartBearUtils.getFirstObject(afterVersions);
          // Example: review 12, before version 34 and after version 56 give
          // File-12_34_56.collabdiff.
          StringBuilder fileName = new StringBuilder("File-");
          fileName.append(review.getId());
          fileName.append("_");
          fileName.append(beforeVersion.getId());
          fileName.append("_");
          fileName.append(afterVersion.getId());
          fileName.append(".collabdiff");
          response.setHeader("Content-Disposition", "inline; filename=\"" + fileName + "\";");

          ZipOutputStream zipFile = new ZipOutputStream(response.getOutputStream());
          CollabDiffConfigManifest manifest = CollabDiffConfigManifestFactory.for2Versions(review, beforeVersion,
              afterVersion);

          // The manifest is its own entry, and the before and after paths it reports are reused
          // for the content entries, so the two stay in agreement.
          zipFile.putNextEntry(new ZipEntry("collabdiff.mf"));
          CollabDiffConfigManifestFactory.toStream(manifest, zipFile);
          zipFile.closeEntry();

          addVersionToZip(zipFile, beforeVersion, manifest.getBeforePathInZip());

          addVersionToZip(zipFile, afterVersion, manifest.getAfterPathInZip());
          // finish() completes the zip structure without closing the response stream, which is
          // flushed afterwards.
          zipFile.finish();
        }
        else
        {
          // Example: review 12 gives Files-12.collabdiff.
          String fileName = "Files-" + review.getId() + ".collabdiff";
          response.setHeader("Content-Disposition", "inline; filename=\"" + fileName + "\";");
          ZipOutputStream zipFile = new ZipOutputStream(response.getOutputStream());
          CollabDiffConfigManifest manifest = CollabDiffConfigManifestFactory.createFromMultipleVersions(review,
              beforeVersions, afterVersions);

          zipFile.putNextEntry(new ZipEntry("collabdiff.mf"));
          CollabDiffConfigManifestFactory.toStream(manifest, zipFile);
          zipFile.closeEntry();

          // Explicit directory entries (trailing slash, no data) for the before and after roots,
          // so both roots exist in the archive even when one side has no versions.
          zipFile.putNextEntry(new ZipEntry(manifest.getBeforePathInZip() + "/"));
          zipFile.write(ArrayUtils.EMPTY_BYTE_ARRAY);
          zipFile.closeEntry();

          zipFile.putNextEntry(new ZipEntry(manifest.getAfterPathInZip() + "/"));
          zipFile.write(ArrayUtils.EMPTY_BYTE_ARRAY);
          zipFile.closeEntry();
          
          // Each version goes under its side's root at its own cleaned file path; a second version
          // with the same path on the same side makes ZipOutputStream throw a duplicate-entry
          // ZipException.
          for (Version version : beforeVersions)
          {
            addVersionToZip(zipFile, version, PathUtils.joinPaths(manifest.getBeforePathInZip(), PathUtils
                .cleanPathForZip(version.getFilePath()), '/'));
          }
          for (Version version : afterVersions)
          {
            addVersionToZip(zipFile, version, PathUtils.joinPaths(manifest.getAfterPathInZip(), PathUtils
                .cleanPathForZip(version.getFilePath()), '/'));
          }
          
          zipFile.finish();
        }
      }
      // Reached for both the error response and the zip response.
      response.getOutputStream().flush();
    }
    finally
    {
      // Runs on every path, including when writing the zip throws an IOException.
      CollabReusable.closeSession(true);
    }
  }
  
  /**
   * Writes one zip entry named by the cleaned path and copies the version's content into it; a
   * null version or a null content stream yields an empty entry instead of a failure, so the file
   * is still listed.
   */
  private static void addVersionToZip(ZipOutputStream zipFile, Version version, String path) throws IOException
  {
    zipFile.putNextEntry(new ZipEntry(PathUtils.cleanPathForZip(path)));
    InputStream input = null;
    try
    {
      if (version != null)
      {
        input = version.getContentStream();
        if (input != null)
          IOUtils.copy(input, zipFile);
      }
    }
    finally
    {
      // Only the content stream is closed here; the zip stream stays open for the entries that
      // follow.
      if (input != null)
        input.close();
    }
    zipFile.closeEntry();
  }

  /**
   * Builds a relative URL of the form servlet-name?key=value&key=value, writing one pair per
   * value, so a key with several values repeats; keys and values are URL-encoded, and pair order
   * follows the map's iteration. Example: reviewid {12} gives externaldiff?reviewid=12.
   */
  private static String getExternalDiffUrl(Map<String, Set<String>> params)
  {
    StringBuilder externalDiffUrl = new StringBuilder(30);
    externalDiffUrl.append(SERVLET_NAME);
    externalDiffUrl.append('?');
    // Tracks whether a pair has been written, so that '&' appears only between pairs and never
    // right after '?'.
    boolean appended = false;
    for (Map.Entry<String, Set<String>> entry : params.entrySet())
    {
      for (String value : entry.getValue())
      {
        if (appended)
          externalDiffUrl.append('&');
        externalDiffUrl.append(Strings.urlEncode(entry.getKey()));
        externalDiffUrl.append("=");
        externalDiffUrl.append(Strings.urlEncode(value));
        appended = true;
      }
    }
    return externalDiffUrl.toString();
  }

  public static String getExternalDiffUrl(Review review, Version before, Version after)
  {
    // There is nothing to diff when the before version is absent and the after version is either
    // absent or a deletion; a newly added file, with only an after version, still gets a URL.
    if (before == null && (after == null || after.getChangeType() == ChangeType.DELETED))
      return ""; //nothing to diff

    // If either side is stored as a remote URL, no link is made at all, even when the other side
    // is local.
    if (before != null && before.isRemoteUrl() || after != null && after.isRemoteUrl())
      return "";

    Map<String, Set<String>> params = new HashMap<String, Set<String>>();
    if (before != null)
      params.put(BEFORE_VERSION_ID_PARAM, Collections.singleton(before.getId().toString()));
    // A deleted after version is left out, so the URL carries only the before id and service()
    // builds a multi-file archive with an empty after side.
    if (after != null && after.getChangeType() != ChangeType.DELETED)
      params.put(AFTER_VERSION_ID_PARAM, Collections.singleton(after.getId().toString()));
    params.put(REVIEW_ID_PARAM, Collections.singleton(review.getId().toString()));
    return getExternalDiffUrl(params);
  }

  /**
   * For each file history in the merged logical changelist, takes the current version as the after
   * side and asks DataModelUtils for the default earlier version for this user and review as the
   * before side. Remote-URL versions are dropped from both sets, deleted files get no after entry,
   * and files with no earlier version get no before entry, so the two sets can differ in size.
   */
  private static Pair<Set<Version>, Set<Version>> getVersionsToDiff(Review review, User user,
      List<Changelist> changelists)
  {
    LogicalChangelist changelist = new LogicalChangelistFactory().createLogicalChangelist(true, changelists);
    Set<Version> beforeVersions = new HashSet<Version>();
    Set<Version> afterVersions = new HashSet<Version>();
    for (LogicalFileHistory history : changelist.getFileHistories())
    {
      LogicalVersion afterVersion = history.getCurrent();
      LogicalVersion beforeVersion = DataModelUtils.getDefaultPrevVersionToDiff(user, review, afterVersion
          .getRealVersion());
      if (beforeVersion != null && !beforeVersion.isRemoteUrl())
        beforeVersions.add(beforeVersion.getRealVersion());
      if (history.getChangeType(afterVersion) != ChangeType.DELETED && !afterVersion.isRemoteUrl())
        afterVersions.add(afterVersion.getRealVersion());
    }
    return new Pair<Set<Version>, Set<Version>>(beforeVersions, afterVersions);
  }

  /**
   * Returns an HTML anchor wrapping the external-diff icon, whose href is the relative URL from
   * getExternalDiffUrl carrying every changelist id of the logical changelist plus the review id;
   * the HashSet drops repeated ids.
   */
  public static String getExternalDiffLink(Review review, LogicalChangelist logicalChangelist)
  {
    Set<String> changelistIds = new HashSet<String>();
    for (Changelist changelist : logicalChangelist.getChangelists())
    {
      changelistIds.add(changelist.getId().toString());
    }

    Map<String, Set<String>> params = new HashMap<String, Set<String>>();
    params.put(CHANGELIST_ID_PARAM, changelistIds);
    params.put(REVIEW_ID_PARAM, Collections.singleton(review.getId().toString()));

    StringBuilder externalDiffLink = new StringBuilder(30);
    externalDiffLink.append("<a href=\"");
    externalDiffLink.append(getExternalDiffUrl(params));
    externalDiffLink.append("\" title=\"Open in external diff viewer\" class=\"Image\">");
    externalDiffLink.append(new Icon(IconImage.EXTERNAL_DIFF, CollabReusable.getContextPath())
        .setEncodedTitle("Open in external diff viewer").addCssClass("IconInText").getHtml());
    externalDiffLink.append("</a>");
    return externalDiffLink.toString();
  }
  
  
}
