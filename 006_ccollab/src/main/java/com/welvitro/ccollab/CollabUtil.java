package com.welvitro.ccollab;

import com.Ostermiller.util.Browser;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.CollabPrefs;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.cmdline.CommandLine;
import com.welvitro.diffs.AbstractReconstructedFileReader;
import com.welvitro.diffs.BufferedDiffChunkReader;
import com.welvitro.diffs.ByFileDiffChunkReader;
import com.welvitro.diffs.CollectionDiffChunkReader;
import com.welvitro.diffs.DiffChunk;
import com.welvitro.diffs.DiffParsingException;
import com.welvitro.diffs.IDiffChunkReader;
import com.welvitro.diffs.ReconstructedFileUtil;
import com.welvitro.diffs.ReconstructedNextFileReader;
import com.welvitro.diffs.ReconstructedPrevFileReader;
import com.welvitro.scm2.IScmAtomicChange;
import com.welvitro.scm2.IScmClientConfiguration;
import com.welvitro.scm2.IScmLocalCheckout;
import com.welvitro.scm2.IScmSystem;
import com.welvitro.scm2.ScmCommunicationException;
import com.welvitro.scm2.ScmConfigurationException;
import com.welvitro.scm2.ScmPrefs;
import com.welvitro.ssl.IUserConfirmation;
import com.welvitro.util.EnvironmentUtils;
import com.welvitro.util.Hashing;
import com.welvitro.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * <p>Utility class for all Code Collaborator command-line related functions.</p>
 */
class CollabUtil {

	private static final Log log = LogFactory.getLog( CollabUtil.class );

    /**
     * Passed to both reconstructed-file readers in uploadReconstructedDiffs. The trailing newline
     * keeps whatever the readers insert from this text a complete line of its own.
     */
    private static final String unknownLineMarker = "*** unspecified line placeholder ***\n";
	/**
	 * Process-wide cache filled by getCurrentUser. It is set once and never cleared, so a later
	 * getCollabEngine with another login still yields the first user found.
	 */
	private static User currentUser = null;
	/**
	 * Replaced by every successful getCollabEngine call. A failed call leaves the previous engine
	 * in place.
	 */
	private static Engine currentEngine = null;
	/**
	 * Reloaded at the start of each getCollabEngine call. getCurrentUser reads the login from it,
	 * so getCollabEngine must have run first.
	 */
	private static CollabPrefs collabPrefs;
    /**
     * Set only by a successful getScmClientConfiguration. validateChangelistForUpload uses it in
     * its error messages, so that call must come first.
     */
    public static IScmSystem scmSystem;
    /**
     * Set only after Browser.init() returns normally, so an init that throws is attempted again on
     * the next openBrowser call.
     */
    private static boolean haveInitedBrowser = false;


	/**
	 * <p>Returns a new server connection manager based on user preferences, if available.</p>
	 *
	 * <p>Any argument left <code>null</code> is pulled from the preferences.</p>
	 *
     * <p>If any error occurs an error and hint is printed to the given stream, and <code>null</code>
     * is returned.</p>
	 *
	 * @param collabUrl server URL
	 * @param user user's login name
	 * @param password user's password
	 * @param sslCertValidator IUserConfirmation implementation to verify new SSL certificates
	 * @param stderr print stream to which error messages are sent
	 * @param asCommandLine whether to print the command-line formatted hints
	 * @return a new server manager, or <code>null</code> on error
	 */
	public static Engine getCollabEngine( String collabUrl,
									String user, String password,
									IUserConfirmation sslCertValidator,
									PrintStream stderr,
									boolean asCommandLine
                 )
	{
		try {
			// Replaces the shared preferences on every call, including the instance the later
			// getCurrentUser lookup depends on.
			collabPrefs = CollabPrefs.getUserDefaults();

			// Null URL, login, password or certificate validator fall back to the stored
			// preferences.
			Engine engine = collabPrefs.getEngine( collabUrl, user, password,
										 null, null,
                                         sslCertValidator );

			// Reached only when getEngine returned without throwing. Every error path returns null
			// and keeps the older engine.
			currentEngine = engine;

			return engine;
		}
		catch ( DataModelException e ) {
            // The setup screen passes false, which suppresses the blank lines and the ccollab
            // command hints.
            if ( asCommandLine ) {
                stderr.println();
                stderr.println();
            }
			stderr.print( "ERROR: " );
			stderr.println( e.getMessage() );

            if ( asCommandLine ) {
                stderr.println();
                stderr.println( "To set the Collaborator URL, use this command-line command:" );
                stderr.println( "   ccollab set collab URL [ LOGIN [ PASSWORD ] ]" );
                stderr.println( "where URL is the location where the server is installed," );
                stderr.println( "where LOGIN is the login name, and PASSWORD is the password," );
                stderr.println( "or an empty string if no password." );
                stderr.println();
                stderr.println( "Or copy a valid configuration file into this location:" );
                stderr.println( collabPrefs.getConfigurationUserFile().getAbsolutePath() );
                stderr.println();
            }
			return null;
		}
		catch ( IOException e ) {
            if ( asCommandLine ) {
                stderr.println();
            }
			stderr.println( "I/O Error:" );
			stderr.println( e.getMessage() );

            return null;
		}
		catch ( Exception e ) {
            // Any other failure, runtime exceptions included, is reported as a protocol mismatch.
            // Its message is not printed.
            if ( asCommandLine ) {
                stderr.println();
            }
            stderr.println( "Error: Bad protocol" );
            stderr.println( "       Are you sure you specified the host/port of a " + Product.current.getProductName() );
            stderr.println( "       server and not some other server?" );

            return null;
        }

	}


	public static Engine getCollabEngine( String collabUrl,
	                                      String user, String password,
	                                      IUserConfirmation sslCertValidator,
	                                      PrintStream stderr ) {

        // Command-line formatting is the default for all the shorter overloads.
        return getCollabEngine( collabUrl, user, password, sslCertValidator, stderr, true );
    }


    public static Engine getCollabEngine( PrintStream stderr ) {

        // Everything comes from preferences and no certificate confirmation handler is supplied.
        return getCollabEngine( null, null, null, null, stderr, true );
    }


    public static Engine getCollabEngine( PrintStream stderr, IUserConfirmation sslCertValidator ) {

        return getCollabEngine( null, null, null, sslCertValidator, stderr, true );
    }


	/**
	 * <p>Please make sure you call getCollabEngine(...) at least once before you call this method.</p>
	 * @return the collaborator user object for the current user (using preferences to determine user info)
	 * @exception DataModelException on connection error
	 */
	public static User getCurrentUser() throws DataModelException {
        // Looked up only once, and only after an engine exists. Before any successful
        // getCollabEngine this returns null.
        if ( ( currentUser == null ) && ( currentEngine != null ) ) {
            currentUser = currentEngine.userByLogin( collabPrefs.getUserLogin() );
        }

		return currentUser;
	}


	/**
	 * <p>Returns a url which will contact the specified manager and execute a
	 * particular action on the web server.</p>
	 * @param manager manager to access
	 * @param parameters action parameters
	 * @return the requested url
	 */
	public static String getCollabUrl( Engine manager, Map parameters ) {
		StringBuffer uri = new StringBuffer( manager.getExternalUrl() + "/index.jsp?cmdline=1" );
		Iterator iter = parameters.entrySet().iterator();
		while ( iter.hasNext() ) {
			Map.Entry pair = (Map.Entry)iter.next();
			uri.append( "&" + Strings.urlEncode( pair.getKey().toString() ) + "=" + Strings.urlEncode( pair.getValue().toString() ) );
		}
		return uri.toString();
	}


	/**
	 * <p>Retrieves an arbitrary web page from the Collaborator server,
	 * sending the current user's id as a cookie.</p>
	 *
	 * <p>Caching is disabled for the connection.</p>
	 * @param manager manager to access
	 * @param parameters action parameters
	 * @return the contents of the requested web page
	 * @exception IOException on network error
	 * @exception DataModelException if it cannot get the current user
	 */
	public static InputStream getCollabWebPage( Engine manager, Map parameters )
	                                     throws IOException, DataModelException {

		URL url = new URL( getCollabUrl( manager, parameters ) );
		URLConnection conn  = url.openConnection();
		// Each request goes to the server instead of a cached response.
		conn.setUseCaches( false );
		// Needs a non-null current user, i.e. a prior successful getCollabEngine. The caller owns
		// and must close the returned stream.
		conn.setRequestProperty( "cookie", "ccollab-user-id=" + getCurrentUser().getId() );

		return conn.getInputStream();
	}


    public static IScmClientConfiguration getScmClientConfiguration( PrintStream stderr,
                                              boolean forceCurrent ) {
        try {
            // On either failure the message goes to stderr, null is returned and scmSystem keeps
            // its old value.
            ScmPrefs prefs = ScmPrefs.getSingleton();
            IScmSystem system = prefs.getSystem();
            IScmClientConfiguration connection = prefs.getClientConfiguration( system,
                                                                           null,
                                                                           forceCurrent );
            scmSystem = system;
            return connection;
        }
        catch ( ScmConfigurationException e ) {
            stderr.println();
            stderr.println( e.getMessage() );
            stderr.println( "You need to configure the `ccollab` command-line" );
            stderr.println( "SCM parameters.  See the user's manual for details." );
        }
        catch ( IOException e ) {
            stderr.println();
            stderr.println( "I/O Error:" );
            stderr.println( e.getMessage() );
        }

        return null;
    }


    public static IScmClientConfiguration getScmClientConfiguration( PrintStream stderr ) {

        return getScmClientConfiguration( stderr, false );
    }


    /**
     * <p>Validates the given changelist, verifying that it might match
     * the current SCM connection and authentication data.</p>
     *
     * <p>If any errors occur, then a message is printed to stderr.</p>
     *
     * @param scmClientConfig SCM client configuration in use
     * @param changelist changelist to check
     * @param monitor progress monitor to watch the progress
     * @return <code>true</code> if the list is OK, else <code>false</code> if there is some
     *         problem with uploading it
     * @throws ScmCommunicationException on SCM communication error
     */
    public static boolean validateChangelistForUpload( IScmClientConfiguration scmClientConfig,
                                           IScmAtomicChange changelist,
                                           IProgressMonitor monitor )
                                    throws ScmCommunicationException
    {
        // The two sub-monitors of 50 units each make up these 100.
        monitor.beginTask( "Validating Changelist", 100 );

        // Only pending changelists are checked. Submitted ones pass without any SCM call.
        if ( changelist.isPending() ) {
            // Verify that the pending changelist belongs to the current user
            if ( !changelist.getAuthor().equalsIgnoreCase( scmClientConfig.getUserName() ) ) {
                System.err.println();
                System.err.println( "ERROR: Changelist " + scmSystem.formatChangelist( changelist.getId() ) + " is still pending and belongs to " + changelist.getAuthor() + "." );
                System.err.println( "       For pending changelists you can only upload those that belong to you." );
                return false;
            }

            // Verify that the changelist exists in the list of local changelists -
            // if not, something is messed up in the SCM structure.
            IScmAtomicChange[] pendingChangelists = scmClientConfig.getLocalChangelists( new SubProgressMonitor( monitor, 50 ) );
            // Matched by id equality against every local changelist of this configuration.
            boolean foundInLocalList = false;
            for ( int p = 0; p < pendingChangelists.length; p++ ) {
                if (pendingChangelists[p].getId().equals( changelist.getId() )) {
                    foundInLocalList = true;
                    break;
                }
            }

            if ( ! foundInLocalList ) {
                IScmLocalCheckout[] localCheckouts = changelist.getLocalCheckouts( new SubProgressMonitor( monitor, 50 ) );
                // Only an empty checkout array counts as "no files". A null array falls through to
                // the different-configuration error.
                if ( (localCheckouts != null) && (localCheckouts.length == 0) ) {
                    System.err.println();
                    System.err.println( "ERROR: Changelist " + scmSystem.formatChangelist( changelist.getId() ) + " contains no files." );
                    return false;
                }

                System.err.println();
                System.err.println( "ERROR: Pending changelist " + scmSystem.formatChangelist( changelist.getId() ) + " belongs to a different " + scmSystem.getName() + " configuration." );
                System.err.println( "       Current: " + scmClientConfig.getDisplayableConfiguration() );

                return false;
            }
        }

        monitor.done();
        return true;
    }


    /**
     * <p>Opens the specified URL in a web browser, returning a status of whether the browser
     * was opened.  Note that the specified URL does not substantiate the browser being opened
     * successfully, or the web server living up to its promise on the contents, etc.</p>
     * @param url URL to open
     * @return <code>true</code> on success, <code>false</code> on failure
     */
    public static boolean openBrowser( String url ) {

        try {
            if ( !haveInitedBrowser ) {
                Browser.init();
                haveInitedBrowser = true;
            }

            Browser.displayURL( url );
            return true;
        }
        catch ( IOException e ) {
            return false;
        }
    }


    /**
     * The editor comes from SMARTBEAR_VISUAL_EDITOR, else Notepad on Windows. On other systems no
     * process is spawned: the method blocks until a byte arrives on standard input, then returns.
     */
    public static void openTextEditor( File path, boolean waitForClose ) throws IOException {
            
        try {
        	String textEditor = EnvironmentUtils.getEnv( "SMARTBEAR_VISUAL_EDITOR" );
        	if ( textEditor != null ) {
        		// The user has set the editor explicitly as an environment variable.
        		textEditor = textEditor.trim();
        	}
        	else {
				if ( SystemUtils.IS_OS_WINDOWS ) {
					log.info( "Spawning Notepad to edit the file list...  If you would prefer a different" );
					log.info( "text editor, set the SMARTBEAR_VISUAL_EDITOR environment variable." );
					textEditor = "notepad.exe";
				}
				else {
					log.info( "" );
					log.info( "To edit the list of files to upload, edit the temporary file" );
					log.info( path.getAbsolutePath() );
					log.info( "and press Enter when finished." );
					log.info( "You may need to press Ctrl-Z to get back to your terminal now," );
					log.info( "followed by 'fg' to resume this process." );
					log.info( "If you are running in an environment that supports graphical editors," );
					log.info( "you may set the SMARTBEAR_VISUAL_EDITOR environment variable to automatically" );
					log.info( "open your graphical editor.  Sorry, terminal-based editors cannot be spawned" );
					log.info( "automatically." );
		
					System.in.read();
				}
        	}

        	if ( textEditor != null ) {
				// The editor value is split on whitespace so it can carry arguments, e.g. "gvim
				// -f" runs ["gvim", "-f", "/abs/file"]. For the same reason the editor path itself
				// must contain no spaces.
				Process process = Runtime.getRuntime().exec( (String[])ArrayUtils.add( textEditor.trim().split( "\\s+" ), path.getCanonicalPath() ) );

	            // Wait for the viewer to terminate
	            if ( waitForClose ) {
					process.waitFor();

					CommandLine.killProcess( process );
				}
	        }
        }
        catch ( InterruptedException e ) {
            // The interruption from waitFor surfaces as an IOException, so callers handle a single
            // exception type.
            throw new IOException( "Interrupted application execution: " + e.getMessage() );
        }
    }


    /**
     * <p>Opens the "NewReview" page of the specified Collaborator server
     * in a web browser for the given review.</p>
     * @param manager manager to talk to
     * @param id review ID to use to load up the page
     */
    public static void openNewReview( Engine manager, Integer id ) {

        HashMap parameters = new HashMap();
        parameters.put( "page", "NewReview" );
        // The Integer becomes text through toString() in getCollabUrl, so it must not be null.
        parameters.put( "reviewid", id );
        // The browser result is ignored; a failure to open gives no feedback.
        openBrowser( CollabUtil.getCollabUrl( manager, parameters ) );
    }


    /**
     * Submits a new changelist to the specified SCM object based on the contents
     * of the list of reconstructed differences.
     *
     * @param scm SCM to use when submitting the changelist.
     * @return the new changelist that was submitted, or <code>null</code> on error
     */
    public static Changelist uploadReconstructedDiffs( Scm scm,
                                         IDiffChunkReader diffs,
                                         String changelistMessage,
                                         PrintStream status )
                                  throws DataModelException, IOException, DiffParsingException {

        // The comment is "Uploaded File Differences", followed by a blank line and the message
        // when one is given.
        StringBuffer comment = new StringBuffer( 200 );
        comment.append( "Uploaded File Differences" );
        if ( !StringUtils.isEmpty( changelistMessage ) ) {
            comment.append( "\n\n" );
            comment.append( changelistMessage );
        }

        Date date = new Date();
        // Only the first 8 characters of the GUID are used as the changelist id. The companion
        // changelist reuses them with a "prev" suffix.
        String changeId = Hashing.getGuid().substring( 0, 8 ); // Store only the first 8 characters
        
        Changelist changelist = scm.getEngine().changelistCreate( changeId,
				                                                  scm,
	                                                              null,
	                                                              date,
	                                                              SystemUtils.USER_NAME,
	                                                              comment.toString() );
        if ( changelist == null ) {
            return null;
        }

        // This companion holds the "before" versions so each "after" version has a predecessor. It
        // is dated 60 × 60 × 1000 = 3,600,000 ms, one hour, before the main changelist.
        Changelist changelistPrevious = scm.getEngine().changelistCreate( changeId + "prev",
        																  scm,
                                                                          null,
                                                                          new Date( date.getTime() - ( 60L * 60L * 1000L ) ),
                                                                          SystemUtils.USER_NAME,
                                                                          "previous version placeholder for " + changelist.getId() );
        if ( changelistPrevious == null ) {
            return null;
        }

        // Group the buffered diff chunks by file.
        ByFileDiffChunkReader fileDiffReader = new ByFileDiffChunkReader( new BufferedDiffChunkReader( diffs ) );
        List fileDiffChunks;
        int counter = 0;

        while ( (fileDiffChunks = fileDiffReader.readFileChunks()) != null ) {
            String fileName;
            DiffChunk chunk = (DiffChunk)fileDiffChunks.get( 0 );
            // Prefer the new name, then the old name (e.g. a removed file), then a fixed
            // placeholder.
            if ( !StringUtils.isBlank( chunk.nextFileName ) ) {
                fileName = chunk.nextFileName;
            }
            else if ( !StringUtils.isBlank( chunk.prevFileName ) ) {
                fileName = chunk.prevFileName;
            }
            else {
                fileName = "unknown-file-name.txt";
            }

            // Upload both versions of the file
            Version versionPrev = uploadVersionFromReconstructedDiffs( null, changelistPrevious, fileName, "before", status,
        	        						new ReconstructedPrevFileReader( new CollectionDiffChunkReader( fileDiffChunks ),
        	                                								    unknownLineMarker ));

            uploadVersionFromReconstructedDiffs( versionPrev, changelist, fileName, "after", status,
            							new ReconstructedNextFileReader( new CollectionDiffChunkReader( fileDiffChunks ),
            												 			 unknownLineMarker ));

            counter++;
        }

        // With no files, both changelists are deleted so empty input leaves nothing on the server.
        if ( counter == 0 ) {
            changelist.delete();
            changelistPrevious.delete();
            return null;
        }

        return changelist;
    }


	private static Version uploadVersionFromReconstructedDiffs(	Version versionPrevious,
																Changelist changelist,
																String filename,
																String versionName,
																PrintStream status,
																AbstractReconstructedFileReader contentReader)
	throws IOException, DiffParsingException
	{
		// Try to print the version we're uploading.
		if (status != null) {
			status.println("\t" + filename + " (" + versionName + ")");
		}

		// Try to read the version content.
		byte[] bytes = ReconstructedFileUtil.getBytesFromReconstructedReader(contentReader);

		// Try to determine the new version type - added, deleted or modified.
		Character versionType;
		// A null predecessor marks the "before" side, which is always MODIFIED. Otherwise
		// empty-to-content is ADDED and drops the predecessor, content-to-empty is DELETED, and
		// both-empty or both-nonempty is MODIFIED.
		if (versionPrevious == null) {
			// If it is for the "previous" changelist, it is always MODIFIED.
			versionType = Version.TYPE_MODIFIED;
		}
		else {
			// The earlier version is judged empty by comparing its stored MD5 with the MD5 of no
			// bytes. The new one is judged by length.
			boolean prevIsEmpty = Hashing.MD5_EMPTY.equals(versionPrevious.getContentMD5());
			boolean currIsEmpty = bytes.length == 0;
			if (prevIsEmpty && !currIsEmpty) {
				// Previous version is empty and current is not - ADDED.
				versionType = Version.TYPE_ADDED;
				versionPrevious = null;
			}
			else if (!prevIsEmpty && currIsEmpty) {
				// Previous version is not empty and current is - DELETED.
				versionType = Version.TYPE_DELETED;
			}
			else {
				// Otherwise - MODIFIED.
				versionType = Version.TYPE_MODIFIED;
			}
		}

		// Create version.
		Version version = changelist.getEngine().versionCreate(changelist,
		                                                       filename,
		                                                       null,
		                                                       versionName,
		                                                       versionType);

		// Set previous version, if any.
		if (versionPrevious != null) {
			version.setPreviousVersion(versionPrevious);
		}

		// Setting file content.
		// First try to reuse content with the same MD5.
		if (!version.setContentByMd5(Hashing.getMD5(bytes))) {
			// If not - simply put all content.
			version.setContent(bytes);
		}

		return version;
	}


}
