/*
 * Serves downloads: one call picks an action from the first request parameter present, in the
 * order versionid, changelist, archive, reviewxml, dump, clientLog. The first half of service
 * checks access and fills local variables: a version, a list of versions, dump flags, review
 * objects, a client log file or an archive processor. The second half writes the response from
 * whichever of these is set, in its own fixed order, or sends the plain-text error message.
 * checkReviewAccess adds a review-level check for single-version downloads, and
 * VersionsZipOutputStream packs several versions into one zip.
 */
package com.welvitro.ccollab.rpc;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welvitro.archive.ArchiveReviewProcessor;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.client.DataModelObjectXmlWriter;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.manager.DataPackageUtils;
import com.welvitro.ccollab.datamodel.manager.DataPackageWriter;
import com.welvitro.io.UniquePathManager;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;

public class RpcDataServlet extends HttpServlet {
    private static final long serialVersionUID = 3405527760433053562L;

    public static final String PAGE_PARAM_OBFUSCATE_DATA_DUMPS = "obfuscate";
    public static final String PAGE_PARAM_DATA_DUMPS_INCLUDE_FILES = "withfiles";
    public static final String PAGE_PARAM_CONFIGONLY_DATA_DUMP = "configonly";
    public static final String PAGE_PARAM_REVIEWID_DATA_DUMP = "reviewid";
    public static final String PAGE_PARAM_DATA_DUMPS_INCLUDE_SERVER_LOGS = "withserverlogs";
    public static final String WEBUI_LOG_NAME = "webui.log";

    private static final Log log = LogFactory.getLog(RpcDataServlet.class);

    /**
     * Used twice on a refused dump: as the forbidden-reason header value and as the sendError
     * message.
     */
    private static final String ADMINISTRATOR_ONLY_DUMP_ERROR = "Only administrators are allowed to create system dumps.";

    public void init() throws ServletException {
        // empty
    }

    public void destroy() {
        // empty
    }

    /**
     * Overrides service itself, so every HTTP method reaches this dispatch. The finally block
     * closes the CollabReusable session set up by the init call on every path.
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        OutputStream out = null;
        try {
            CollabReusable.init(request);
            // Defaults for a download; each output branch below replaces them as needed, and the
            // error branches clear the disposition.
            response.setContentType("application/x-download");
            response.setHeader("Content-Disposition", "attachment");
            Version version = null;
            List<Version> versions = null;
            boolean sendDatabaseDump = false;
            boolean dumpWithFileContent = false;
            boolean  dumpWithCleaning = false;
            boolean  dumpJustConfiguration = false;
            boolean  dumpServerLogs = false;
            File clientLog = null;

            Review dumpReview = null;

            ArchiveReviewProcessor archiveReviewProcessor = null;
            // Each request branch may overwrite this. When no output branch applies, it becomes
            // the plain-text body, so a refusal in the changelist branch reaches the client this
            // way.
            String errorMessage = "error: invalid request";
            List<Review> reviewObjs = null;

            User currentUser = CollabReusable.getCurrentUser();
            // Without a current user, nothing else runs: the reply is 403 with a plain-text body
            // and the forbidden-reason header.
            if (currentUser == null) {
                String errMsg = "Access to this content is restricted.";
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                response.setContentType("text/plain");
                response.setHeader("Content-Disposition", "");
                response.addHeader("X-Smart-Bear-Forbidden-Reason", "Access to this content is restricted.");
                out = response.getOutputStream();
                out.write(errMsg.getBytes());
                return;
            }

            String versionId = request.getParameter("versionid");
            // Parsed once with 0 as the fallback and shared by the versionid, changelist and
            // archive branches; the reviewxml branch reads every value of the same parameter
            // itself.
            int reviewId = NumberUtils.parseInteger(request.getParameter("reviewid"), 0);
            Engine engine = CollabReusable.getEngine(request);
            User user = CollabReusable.getCurrentUser();
            if (versionId != null) {
                version = engine.loadEngineObjectById(Version.class, NumberUtils.parseInteger(versionId, 0));
                if (version == null) {
                    errorMessage = "error: invalid version";
                }
                else {
                    // Two checks in sequence: the review-level check runs only when the
                    // version-level one finds no reason to refuse.
                    String whyNotAllowed = CollabUtils.getWhyNotAllowedToAccessVersionContent(version, request);
                    if (null == whyNotAllowed) {
                        whyNotAllowed = checkReviewAccess(user, engine, version, reviewId);
                    }
                    if (null != whyNotAllowed) {
                        response.addHeader("X-Smart-Bear-Forbidden-Reason",whyNotAllowed);
                        response.sendError(HttpServletResponse.SC_FORBIDDEN, whyNotAllowed);
                        return; // we have already exited with the proper HTTP error code to signify we do not have permissions.
                    }
                }
            }
            else if (request.getParameter("changelist") != null) {
                Review changeReview = engine.loadEngineObjectById(Review.class, reviewId);
                if (changeReview != null) {
                    versions = changeReview.getMostRecentVersions();
                    // Every most recent version must pass both checks. The first refusal keeps its
                    // reason in errorMessage and clears versions, so the zip branch is skipped and
                    // the reason is sent as text. An empty version list still reaches the zip
                    // branch and yields a zip with no entries.
                    for (Version testVersion: versions) {
                        String whyNotAllowed = CollabUtils.getWhyNotAllowedToAccessVersionContent(testVersion, request);
                        if (whyNotAllowed == null) {
                            whyNotAllowed = changeReview.whyIsNotAllowedToAccessContent(user);
                        }
                        if (whyNotAllowed != null) {
                            errorMessage = whyNotAllowed;
                            versions = null;
                            break;
                        }
                    }

                }
                else {
                    errorMessage = "error: invalid review";
                }
            }
            else if (request.getParameter("archive") != null) {
                Review review = engine.loadEngineObjectById(Review.class, reviewId);
                if (review == null) {
                    errorMessage = "Error: invalid review";
                }
                else
                {
                    // A null result means archiving is allowed, and only then is a processor
                    // built; otherwise the returned reason becomes the error text.
                    errorMessage = review.whyIsNotAllowedToArchiveReview(currentUser);
                    if (null == errorMessage)
                    {
                        String option = request.getParameter("option");
                        archiveReviewProcessor = new ArchiveReviewProcessor(review, currentUser, option);
                    }
                }
            }
            else if (request.getParameter("reviewxml") != null) {
                // Each reviewid value is tried in turn, and ids that parse to 0, reviews that fail
                // to load and reviews the user cannot access are skipped without error. With
                // reviewid=5&reviewid=x&reviewid=7 and review 7 not accessible, only review 5 is
                // kept. The list is non-null even when empty, so an empty reviews element is still
                // written.
                String[] reviewIdInput = request.getParameterValues("reviewid");
                reviewObjs = new LinkedList<Review>();
                for (int i=0;reviewIdInput != null && i < reviewIdInput.length ;i++ )
                {
                    int currentId = NumberUtils.parseInteger( reviewIdInput[i], 0 );
                    if( 0==currentId )
                        continue;
                    Review review = engine.loadEngineObjectById(Review.class, currentId);
                    if (review == null || !review.canAccessContent(currentUser))
                        continue;
                    reviewObjs.add( review );
                }

            }
            else if (request.getParameter("dump") != null) {
                sendDatabaseDump = true;
                // Each flag is true only for the exact value "1"; "true" or "yes" leave it false.
                dumpWithFileContent = "1".equals(request.getParameter(PAGE_PARAM_DATA_DUMPS_INCLUDE_FILES));
                dumpWithCleaning = "1".equals(request.getParameter(PAGE_PARAM_OBFUSCATE_DATA_DUMPS));
                dumpJustConfiguration = "1".equals(request.getParameter(PAGE_PARAM_CONFIGONLY_DATA_DUMP));
                dumpServerLogs = "1".equals(request.getParameter(PAGE_PARAM_DATA_DUMPS_INCLUDE_SERVER_LOGS));
                dumpReview = engine.loadEngineObjectById(Review.class, NumberUtils.parseInteger(request.getParameter(PAGE_PARAM_REVIEWID_DATA_DUMP), 0) );
            }
            else if (request.getParameter("clientLog") != null) {
                // The handler comes from the HTTP session, so only a log captured in this same
                // session can be downloaded.
                ClientLogHandler handler = (ClientLogHandler)request.getSession().getAttribute("clientLogHandler");
                if (handler == null) {
                    errorMessage = "No client log available";
                }
                else if (!handler.getFile().exists()) {
                        errorMessage = "Client log has been deleted - you will have to capture a new one";
                }
                else {
                    // Flushed before the file is taken, so that what the handler holds is written
                    // to the file before it is streamed.
                    handler.flush();
                    clientLog = handler.getFile();
                }
            }

            // At most one of these branches runs, checked in this order, which need not match the
            // order of the parameter checks above.
            if (version != null) {
                String fileName = FilenameUtils.getName(version.getFilePath());
                // A printed source is sent under a .zip name: a file path ending in report.pdf is
                // downloaded as report.zip.
                if (  null!=fileName && FileSource.PRINTED.equals(version.getFileSource()) ) { // If the file source is printed then we get the version as a zip copy
                    fileName = FilenameUtils.getBaseName(fileName);
                    fileName += ".zip";
                }
                ServletUtils.setAttachment(response, fileName);
                out = response.getOutputStream();
                // When there is no content stream, the response carries only the headers and an
                // empty body.
                InputStream input = version.getContentStream();
                try {
                    if (input != null) {
                        IOUtils.copy(input, out);
                    }
                } finally {
                    if (input != null) {
                        input.close();
                    }
                }
            }
            else if (versions != null) {
                // For reviewid=42 the zip is named review-42-files.zip.
                String zipFile = "review-" + reviewId + "-files.zip";
                ServletUtils.setNoCache(response);
                response.setContentType("application/zip");
                response.setHeader("Content-Disposition", "inline; filename=\"" + zipFile + "\";");
                VersionsZipOutputStream zip = new VersionsZipOutputStream(response.getOutputStream());
                try {
                    for (Version v : versions) {
                        // Versions marked DELETED are skipped, so they get no entry in the zip.
                        if (v.getChangeType() != ChangeType.DELETED) {
                            zip.add(v);
                        }
                    }
                    // finish writes the end of the zip before the finally block closes the wrapped
                    // response stream.
                    zip.finish();
                } finally {
                    zip.close();
                }
            }
            else if (sendDatabaseDump) {

            	// Unless the system allows it for all users, only administrators may dump the system.
            	if (!engine.getSystemGlobals().getShowSystemDumpToUsers() && !currentUser.isAdministrator()) {
            		response.addHeader("X-Smart-Bear-Forbidden-Reason", ADMINISTRATOR_ONLY_DUMP_ERROR);
            		response.sendError( HttpServletResponse.SC_FORBIDDEN , ADMINISTRATOR_ONLY_DUMP_ERROR );
            		return; //exit it
            	}

                // Reached only when system dumps are open to all users or the current user is an
                // administrator.
                ServletUtils.setNoCache(response);
                response.setContentType("application/zip");
                // Configuration files and VM options are always exported; server and Catalina logs
                // are added only when withserverlogs=1.
                ArrayList<DataPackageWriter.IDataExporter> exporters = new ArrayList<DataPackageWriter.IDataExporter>();
                exporters.add(new ConfigurationFilesExporter());
                exporters.add(new VmOptionsExporter());
                if (dumpServerLogs) {
                	exporters.add(new ServerLogFilesExporter());
                	exporters.add(new CatalinaLogFilesExporter());
                }
                // A whole-system dump is made when no review loaded for the reviewid parameter.
                if (dumpReview == null) {
                    response.setHeader("Content-Disposition", "inline; filename=\"ccollab-dump.zip\";");
                    out = response.getOutputStream();
                    DataPackageUtils.dumpEverything(out, engine, exporters, dumpJustConfiguration, dumpWithFileContent, dumpWithCleaning, new NullProgressMonitor());

                } else {
                    response.setHeader("Content-Disposition", "inline; filename=\"ccollab-review-" + dumpReview.getId() + ".zip\";");
                    out = response.getOutputStream();
                    // The per-review dump takes no configuration-only flag, so configonly=1
                    // affects only the whole-system dump.
                    DataPackageUtils.dumpReview(out, exporters, dumpReview, dumpWithFileContent, dumpWithCleaning, new NullProgressMonitor());

                }

            }
            else if( null!=reviewObjs ){
                ServletUtils.setNoCache(response);
                response.setContentType("text/xml");
                response.setHeader("Content-Disposition", "inline; filename=\"reviews.xml\";");
                DataModelObjectXmlWriter xml = new DataModelObjectXmlWriter(response.getOutputStream());
                try {

                	xml.printDocumentStart();
                	xml.printElementStart( "reviews" );
                	for( Review currentReview : reviewObjs )
                    {
                	    // This value does not depend on the review, so every review in one
                	    // response gets the same metrics flag.
                	    boolean canAccessMetrics = Product.getFeatures().supportsReports() && engine.getSystemGlobals().getShowReportsAccess().hasAccess(currentUser);
                        xml.printReviewDeep( "review" , currentReview, canAccessMetrics);
                    }
                	xml.printElementEnd();
                	xml.flush();
                }
                catch( IOException e )
                {
                    String errMsg = "Could not emit XML for " + request.getQueryString();
                    // The wrapped exception reaches the outer catch, which logs it and sends a 500
                    // if nothing has been committed.
                    throw new DataServletException( errMsg, e );
                }
                finally {
                	xml.close();
                }
            }
            else if (clientLog != null) {
                ServletUtils.setNoCache(response);
                ServletUtils.setAttachment(response, WEBUI_LOG_NAME);
                out = response.getOutputStream();
                InputStream input = new FileInputStream(clientLog);
                try {
                    IOUtils.copy(input, out);
                } finally {
                    input.close();
                }
            }
            else if (archiveReviewProcessor != null) {
            	ServletUtils.setNoCache(response);
            	response.setContentType(archiveReviewProcessor.getMimeType());
				response.setHeader("Content-Disposition", "inline; filename=\""
						 + archiveReviewProcessor.getArchiveName() + "\";");
				out = response.getOutputStream();

				// The archive file is generated only after the headers are set. A failure here
				// still leaves the response uncommitted, so the outer catch can reset it and send
				// a 500.
				File archiveReviewFile = archiveReviewProcessor.generateArchiveFile();
				log.info("Collab user " + currentUser.getDisplayName() + " created archive for review #" +
						 archiveReviewProcessor.getReview().getId());

				try
				{
					FileInputStream fis = new FileInputStream(archiveReviewFile);
					try
					{
						IOUtils.copy(fis, out);
					}
					finally
					{
						if (fis != null)
						{
							fis.close();
						}
					}
				}
				finally
				{
					// The generated file is deleted even when copying it to the response fails.
					archiveReviewFile.delete();
				}
			}
			else {
                response.setContentType("text/plain");
                response.setHeader("Content-Disposition", "");
                out = response.getOutputStream();
                // getBytes uses the platform default charset, while the content type names no
                // charset.
                out.write(errorMessage.getBytes());
            }
            if (out != null) {
                out.flush();
            }
        }
        catch (Throwable e) {
            log.error("RpcDataServlet", e);
            // Once bytes have been sent, the response cannot be reset, so the failure is only
            // logged.
            if (!response.isCommitted()) {
                response.reset();
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        finally {
            IOUtils.closeQuietly(out);
            CollabReusable.closeSession(true);
        }
    }

    /**
     * Checks if the current user has access to a review that contains the requested version.
     * @param user current user to access the version.
     * @param engine the ccollab Engine
     * @param version version to access
     * @param reviewId optional reviewId parameter given by the user.
     * @return null if user has access to the version, otherwise a message indicating why the user does not have access. 
     */
    private String checkReviewAccess(User user, Engine engine, Version version, int reviewId) {
        Collection<Review> reviews = null;
        // An explicit review id is used only if that review includes the version, counting
        // previous versions. Otherwise it is ignored, and the search by changelist below is used.
        if (reviewId != 0) {
            Review review = engine.loadEngineObjectById(Review.class, reviewId);
            if (review != null && review.getAllVersionsWithPrevious().contains(version)) {
                reviews = Lists.newArrayList(review);
            }
        }
        if (reviews == null) {
            // The fallback looks up reviews by the version's changelist.
            reviews = engine.reviewsFind(100, version.getChangelist());
        }
        if (reviews != null && !reviews.isEmpty()) {
            // The first review whose reason is null or empty grants access. For three reviews
            // where only the second allows the user, the loop returns null on the second.
            for (Review review : reviews) {
                String reason = review.whyIsNotAllowedToAccessContent(user);
                if (Strings.isNullOrEmpty(reason)) {
                    return null;
                }
            }
            // The two messages tell apart reviews found but all refusing the user from no review
            // found at all.
            return "User does not have access to a review that contains the provided version";
        }
        return "The system was not able to find a review that contains the provided version";
    }

    /**
     * Writes each version as one zip entry named after its cleaned file path.
     */
    private static class VersionsZipOutputStream extends  ZipOutputStream {
        public VersionsZipOutputStream(final OutputStream os) {
            super(os);
        }

        public void  add(Version version) throws IOException {
            String name = PathUtils.cleanPathForZip(version.getFilePath());
            // Paths are made unique within this zip, since ZipOutputStream rejects a second entry
            // with the same name.
            name = uniquePaths.addUniqueAutoIncrement(name);
            ZipEntry entry = new ZipEntry(name);
            super.putNextEntry(entry);
            InputStream input = version.getContentStream();
            if (input != null) {
                try {
                    // Copying into this stream writes into the entry just opened.
                    IOUtils.copy(input, this);
                }
                finally {
                    IOUtils.closeQuietly(input);
                }
            }
            // The entry is closed even when there is no content, which leaves an empty entry under
            // the version's name.
            super.closeEntry();
        }

        /**
         * One manager per stream, so names are unique only within a single zip.
         */
        private final UniquePathManager uniquePaths = new UniquePathManager();
    }
}
