/*
 * Application-wide singleton that brings the server up and shuts it down. start runs a fixed
 * sequence: it copies init parameters into CollabConfig, identifies the database type, sets the
 * content cache, builds the document and spreadsheet converters, optionally imports a migration
 * dump into an empty database, checks or auto-upgrades the data model and validates its schema,
 * then launches periodic tasks, batch tasks, the email notifier and GitHubService. stop shuts
 * those components down and clears the started flag. setServletContext must be called before
 * start, because start and several helpers read init parameters from the context. Start attempts
 * are throttled to one per 30 seconds, and the parse-lines, syntax and version-diff caches are
 * built when the singleton is created.
 */
package com.welvitro.ccollab;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.binary.AsposeSpreadsheetProvider;
import com.welvitro.ccollab.binary.AsposeViaPdfboxDocxConverterFactory;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.binary.IBinaryFileConverterFactory;
import com.welvitro.ccollab.binary.PDFBinaryFileConverterFactory;
import com.welvitro.ccollab.binary.PrintDriverBinaryFileConverterFactory;
import com.welvitro.ccollab.binary.SpreadsheetProvider;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineImplementationDataStore;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.ccollab.datamodel.diff.VersionDiffCache;
import com.welvitro.ccollab.datamodel.manager.DataPackageUtils;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubService;
import com.welvitro.ccollab.diagnostics.CountingDiagnostic;
import com.welvitro.ccollab.diagnostics.DatabaseSchemaDiagnostic;
import com.welvitro.ccollab.diagnostics.IDiagnostic;
import com.welvitro.ccollab.diagnostics.IDiagnosticRunner;
import com.welvitro.ccollab.diagnostics.LoggingDiagnostic;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.filetypes.coloring.SyntaxColoringHtmlCache;
import com.welvitro.notification.EmailNotifier;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.mail.MessagingException;
import javax.naming.NamingException;
import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CodeCollaborator
{
    private static final Log LOG = LogFactory.getLog( CodeCollaborator.class );


    /**
     * System property read as a boolean. When true, an incompatible data model is upgraded during
     * start instead of leaving the server uninstalled.
     */
    private static final String PROPERTY_SMARTBEAR_DATABASE_AUTOINITIALIZE = "smartbear.database.autoinitialize";
    /**
     * System property read as a boolean only when auto-initialize is on. Its value is passed as
     * the argument to upgradeDataStore.
     */
    private static final String PROPERTY_SMARTBEAR_DESTROY_DATABASE = "smartbear.database.destroy.5a0cfd7e7c4979395a3353c4de738bcc";
    public static final String PROPERTY_SMARTBEAR_SKIP_FIRST_RUN_INIT = "smartbear.skip.first.run.init";

    /**
     * Created when the class loads, which also builds the three caches through their field
     * initializers.
     */
    private static final CodeCollaborator INSTANCE = new CodeCollaborator();

    /**
     * Maximum number of bytes stored in the line cache.
     */
    private static final int DEFAULT_PARSE_LINES_CACHE_SIZE = 5242880;
    private static final int DEFAULT_SYNTAX_HIGHLIGHT_CACHE_SIZE = 52428800; // 50 megs

    /**
     * The number of seconds to wait between attempts to restart after a failure to start the
     * application.
     */
    private static final int SECONDS_BETWEEN_RETRIES = 30;


    /**
     * Get the singleton instance of CodeCollaborator.
     */
    public static CodeCollaborator getInstance()
    {
        return INSTANCE;
    }


    private ServletContext context;

    private boolean started = false;

    /**
     * Earliest wall-clock time, in milliseconds, at which start may run again; the initial 0 lets
     * the first attempt through. Each attempt that gets past the checks moves it 30 seconds ahead,
     * whether that attempt succeeds or fails.
     */
    private AtomicLong nextAllowedStartAttemptTime = new AtomicLong( 0 );

    /**
     * Both providers are created by start only while null, so later start attempts keep the first
     * instances.
     */
    private DocumentProvider documentProvider;
    private AsposeSpreadsheetProvider spreadsheetProvider;

    /**
     * These initializers run as part of the private constructor, so the caches exist before start
     * and are not touched by stop.
     */
    private ParseLinesCache parseLinesCache = initializeParseLinesCache();
    private SyntaxColoringHtmlCache syntaxHighlightCache = initializeSyntaxCache();
    private VersionDiffCache versionDiffCache = initializeVersionDiffCache();


    /**
     * Private so that INSTANCE stays the only instance.
     */
    private CodeCollaborator()
    {
    }

    /**
     * Set the application context reference on this object.
     */
    public synchronized void setServletContext( ServletContext context )
    {
        this.context = context;
    }

    /**
     * Get the application context reference.
     */
    public synchronized ServletContext getServletContext()
    {
        return this.context;
    }

    /**
     * Perform initialization for the application.  Acquire needed resources and perform
     * any startup behavior.  Listeners should embed calls to this class' start() method in their
     * contextInitialized() method.
     *
     */
    public synchronized void start()
    {
        // Verbose logging is off, so database connection failures are logged without stack traces.
        start( false );
    }

    /**
     * Perform initialization for the application.  Acquire needed resources and perform
     * any startup behavior.  Listeners should embed calls to this class' start() method in their
     * contextInitialized() method.
     */
    public synchronized void start( boolean verboseLogging )
    {
        // A start on an already started application returns here without moving the retry time.
        if( started )
        {
            return; // don't double initialize
        }


        final long nextTryTime = nextAllowedStartAttemptTime.get();

        if( System.currentTimeMillis() < nextTryTime )
        {
            // Waiting for retry timeout
            return;
        }

        // For example, an attempt at time T sets the next allowed time to T + 30000 ms, and any
        // call before then returns at the check above without retrying.
        final long newNextTryTime = System.currentTimeMillis() + SECONDS_BETWEEN_RETRIES * 1000L;

        if( !nextAllowedStartAttemptTime.compareAndSet( nextTryTime, newNextTryTime ) )
        {
            // Another thread just started starting up
            return;
        }

        // Clears the error with nulls before trying. A StartupException below sets it again with a
        // title and message.
        CollabUtils.setErrorMessage( null, null );

        // This throw sits outside the try, so the session close and status logging in the finally
        // block do not run, and the retry window has already been advanced.
        if( context == null )
        {
            throw new IllegalStateException( "Application context not available." );
        }

        try
        {
            try
            {
                try
                {
                    // Any failure while copying init parameters is turned into a StartupException
                    // so it is reported like the other startup errors.
                    initializeCollaboratorProperties();
                } catch( Exception e )
                {
                    throw new StartupException( "Error starting up.", e );
                }

                // An unreachable database stops startup here, before the converters, import or
                // data model steps run.
                if( !initializeDatabaseType( verboseLogging ) )
                {
                    throw new StartupException( Product.current.getProductName() + " failed to initialize the database type; the database may not be available" );
                }
                initializeContentCache();

                // Both converter steps report success at once when their provider already exists
                // from an earlier attempt.
                if( !initializeDocumentConversion() )
                {
                    throw new StartupException( "initializeDocumentConversion() did not successfully complete." );
                }
                if( !initializeSpreadsheetConversion() )
                {
                    throw new StartupException( "initializeSpreadsheetConversion() did not successfully complete." );
                }

                // The import runs before initializeDataModel, so an imported dump is then checked
                // for compatibility and schema like any existing database. The boolean result is
                // ignored, so a skipped or failed import lets startup continue.
                doDatabaseImport();

                // A false result here does not abort startup. The schema check runs only when the
                // data model is ready, and a schema failure does abort.
                if( !initializeDataModel() )
                {
                    LOG.info( "initializeDataModel() did not successfully complete.  Will prompt user to install." );
                }
                else
                {
                    checkDatabaseSchema();
                }

                // initialize periodic tasks
                PeriodicTasks.startPeriodicTasks();

                // kick off the batch task processing
                BatchTasks.initialize();

                // Start the email notifier
                EmailNotifier.getInstance().start();

                GitHubService.initialize( CollabReusable.getEngineManager() );

                // General initialization is complete.  The started flag is set even if the data model
                // could not be initialized.
                started = true;

            } catch( StartupException e )
            {
                // The StartupException is logged with its cause and stored as the initialization
                // error. started stays false, so a later start can retry once the 30-second window
                // has passed.
                Throwable cause = e.getCause();
                String message = e.getMessage();
                LOG.error( message, cause );
                CollabUtils.setErrorMessage( "Initialization Error", message );

            } catch( Throwable t )
            {
                LOG.error( "Unhandled Error during initialization", t );
                // Throwables.propagate rethrows unchecked throwables as they are and wraps checked
                // ones in a RuntimeException. The finally block still runs before the exception
                // leaves start.
                Throwables.propagate( t );
            }
        }
        finally
        {
            // Runs for every outcome inside the try, so the session is closed even after a failed
            // attempt.
            CollabReusable.closeSession( true );

            if( started )
            {
                LOG.info( Product.current.getProductName() + " is fully initialized." );
            }
            else
            {
                LOG.info( Product.current.getProductName() + " could not fully initialize." );
            }

        }
    }

    /**
     * Checks the integrity of the current database by calling the
     * {@link DatabaseSchemaDiagnostic} diagnostic.  Throws StartupExceptions if there
     * are any {@link IDiagnosticRunner.Result#FAILURE failures}.  Logs warnings if there
     * are any {@link IDiagnosticRunner.Result#WARNING warnings}.
     *
     * @throws StartupException if any failures occur in the database schema diagnostics.
     */
    private void checkDatabaseSchema() throws StartupException {
        // Diagnostics are layered: the schema diagnostic is wrapped for logging, and the counter
        // wraps that to tally results by kind.
        IDiagnostic diag = new DatabaseSchemaDiagnostic();
        diag = new LoggingDiagnostic(diag);
        CountingDiagnostic counter = new CountingDiagnostic(diag);
        Engine engine = CollabReusable.getEngine(null);
        counter.run(engine);

        int numFailures = counter.getCount(IDiagnosticRunner.Result.FAILURE);
        int numWarnings = counter.getCount(IDiagnosticRunner.Result.WARNING);

        // Any failure aborts startup, while warnings only log; for example, 0 failures and 2
        // warnings lets the server start with one warning line.
        if(numFailures > 0)
        {
            LOG.error("Found " + numFailures + " failures. Halting server start.");
            throw new StartupException("A schema check on the database did not pass.  Please see your server log file for more details.");
        }

        if(numWarnings > 0)
        {
            LOG.warn("Found " + numWarnings + " warnings. Your database configuration may be unsupported and/or experience performance problems.");
        }
    }

    private boolean initializeDocumentConversion()
    {
        boolean completed = true;

        // Creates the provider only when none exists, so repeated start attempts keep the first
        // one. Factories are passed in list order.
        if( documentProvider == null )
        {
            List<IBinaryFileConverterFactory> converterFactories = Lists.newArrayList();
            converterFactories.add( new PDFBinaryFileConverterFactory() );
            converterFactories.add( new PrintDriverBinaryFileConverterFactory() );
            converterFactories.add( new AsposeViaPdfboxDocxConverterFactory() );
            documentProvider = new DocumentProvider( converterFactories );
            completed = documentProvider != null;
        }
        return completed;
    }

    private boolean initializeSpreadsheetConversion()
    {
        boolean completed = true;

        // Same lazy scheme as the document provider.
        if( spreadsheetProvider == null )
        {
            spreadsheetProvider = new AsposeSpreadsheetProvider();
            completed = spreadsheetProvider != null;
        }
        return completed;
    }

    public synchronized void stop()
    {
        // stop may be called when not started; it still shuts down every component, after logging
        // a warning.
        if( !started )
        {
            LOG.warn( "Application not running when stop was called." );
        }
        else
        {
            LOG.info( "Stop called.  Beginning shutdown." );
        }

        // The email notifier is shut down before the data model.
        EmailNotifier.getInstance().shutdown();

        BatchTasks.stop();
        PeriodicTasks.stopPeriodicTasks();

        // The providers can be null if start failed before creating them.
        if( documentProvider != null )
        {
            documentProvider.shutdown();
        }
        if( spreadsheetProvider != null )
        {
            spreadsheetProvider.shutdown();
        }


        // Data model shutdown relies on the database type recorded by initializeDatabaseType
        // during start.
        shutdownDatamodel();
        GitHubService.shutdown();

        // Clearing started lets start run again. nextAllowedStartAttemptTime is left as is, so a
        // start within 30 seconds of the last attempt returns without doing anything.
        started = false;

        LOG.info( Product.current.getProductName() + " stopped." );

    }

    /**
     * Check the running status of the application.
     */
    public synchronized boolean isStarted()
    {
        return started;
    }

    private void initializeCollaboratorProperties()
    {
        // Copies servlet init parameters into the shared CollabConfig singleton. doDatabaseImport
        // later reads the migration path set here.
        CollabConfig properties = CollabConfig.instance;
        properties.setCollaboratorAuthentication( context.getInitParameter( "collaborator-authentication" ) );
        properties.setSystemAdministrator( context.getInitParameter( "system-administrator" ) );
        properties.setAdminRoles( context.getInitParameter( "admin-roles" ) );
        properties.setUserRoles( context.getInitParameter( "user-roles" ) );
        properties.setDatabaseMigrationPath( context.getInitParameter( "database-migration-data-path" ) );
        properties.setDatabaseCatalogName( context.getInitParameter( "database-catalog-name" ) );
        properties.setP4ProtectsScript( context.getInitParameter( "p4-protects-script" ) );
    }

    /**
     * Attempt to initialize the type of database that is being connected to.
     *
     * @return true if the database was successfully connected and we could identify the unique type of db
     *         false if there was a failure.
     */
    private boolean initializeDatabaseType(boolean verboseLogging) {
        try {
            // The inner finally closes the connection whether type detection returns or throws.
            Connection databaseConnection = CollabReusable.getDatabaseConnection();

            try {
                return DatabaseManager.initializeDatabaseType(databaseConnection);
            } finally {
                databaseConnection.close();
            }

        } catch (SQLException sql) {
            String message = "Could not acquire connection to initialize database.";
            // Only verbose mode includes the stack trace.
            if (verboseLogging) {
                LOG.error(message, sql);
            }
            else {
                LOG.error(message);
            }
            CollabReusable.setLastManagerException(sql);
        } catch (NamingException ne) {
            String message = "Could not acquire connection to initialize database.  This is likely due to an LDAP configuration issue.";
            if (verboseLogging) {
                LOG.error(message, ne);
            }
            else {
                LOG.error(message);
            }

            CollabReusable.setLastManagerException(ne);
        }

        return false;
    }

    /**
     * Determine if the database is installed with a compatible data model.
     *
     * @return true if the data model is initialized; false otherwise.
     */
    private boolean initializeDataModel()
    {
        boolean success = true;

        LOG.info( "initializing data model" );

        // A null engine means no data model is reachable; the method then returns false without
        // opening the try block or closing a session.
        Engine engine = CollabReusable.getEngine( null );

        if( engine == null )
        {
            success = false;
        }
        else
        {
            LOG.info( "engine acquired" );
            LOG.warn( "Server version: "+ Product.current.getDisplayProductVersion() );

            SystemGlobals globals = engine.getSystemGlobals();
            LOG.warn( "Server license company key: "+ globals.getLicenseCompanyKey() );
            LOG.warn( "Server license node id: "+ globals.getServerLicenseNodeIDString() );
            LOG.warn( "Server license fixed seats:" + globals.getLicenseFixedUsers() );
            LOG.warn( "Server license floating seats: "+ globals.getLicenseFloatingUsers() );
            LOG.warn( "Server license upgrades until: "+ globals.getLicenseExpirationDate() );

            try
            {
                LOG.info( "ensuring existence of large object data store" );
                // The large object store is initialized before compatibility is checked. An
                // IOException from either marks the data model as not initialized.
                engine.getLargeObjectStore().initialize();
                LOG.info( "checking for database upgrade" );

                // An incompatible model with auto-initialize on succeeds only if upgradeDataStore
                // does not throw. Without auto-initialize, the method returns false, so start
                // keeps running but skips the schema check.
                if( !engine.getDatabaseCondition().isDataModelCompatible() )
                {
                    if( BooleanUtils.toBoolean( System.getProperty( PROPERTY_SMARTBEAR_DATABASE_AUTOINITIALIZE ) ) )
                    {
                        boolean blowDatabase = BooleanUtils.toBoolean( System.getProperty( PROPERTY_SMARTBEAR_DESTROY_DATABASE ) );
                        LOG.info( "auto-initializing database." );
                        try
                        {
                            engine.upgradeDataStore( blowDatabase );
                            success = true;
                        } catch( Exception e )
                        {
                            LOG.error( "Exception occurred initializing database.", e );
                            success = false;
                        }
                    }
                    else
                    {
                        LOG.info( "database needs upgrade; exiting" );
                        success = false;
                    }
                }
                if( success )
                {
                    LOG.info( "running standard server-start routines" );
                    // Server-start routines run only when the model was already compatible or was
                    // just upgraded.
                    engine.getSystemGlobals().onServerStart();
                    LOG.info( "finished standard server-start routines" );
                }
            } catch( IOException ioe )
            {
                // TODO:  identify specific errors to let the user know what is actually going on.
                LOG.warn( "Error initializing engine or large object data store", ioe );
                success = false;
            } finally
            {
                // The session is closed here as well as in start, once this check ends whatever
                // the outcome.
                CollabReusable.closeSession( true );
            }
        }

        if( success )
        {
            LOG.info( "data model initialized" );
        }
        else
        {
            LOG.info( "data model could not be initialized" );
        }

        return success;
    }

    private void shutdownDatamodel()
    {
        try
        {
            Connection connection = CollabReusable.getDatabaseConnection();

            try
            {
                DatabaseManager.DatabaseType type = DatabaseManager.getDatabaseType();
                // An engine implementation is built from the recorded database type to reach the
                // dialect's shutdown routine for this connection.
                DatabaseEngineImplementation impl = type.getEngineImpl( connection, null );
                impl.getStoredProcedures().getDatabaseDialect().shutdown( impl.getDatabaseConnection() );
            }
            finally
            {
                // The connection close and the query monitor stop happen even if the dialect
                // shutdown throws. The monitor is stopped only if it is running.
                connection.close();

                // Shut down the query monitor thread
                QueryExecutionMonitor monitor = QueryExecutionMonitor.getInstance();
                if (monitor.isRunning()) {
                    monitor.stop();
                }

            }
        }
        catch( NamingException ne )
        {
            // Failures are logged rather than thrown, so stop still shuts down GitHubService and
            // clears started.
            LOG.warn( "Could not cleanly shutdown database connections.", ne );
        }
        catch( SQLException sqle )
        {
            LOG.warn( "Could not cleanly shutdown database connections.", sqle );
        }
    }

    /**
     * Initialize the content cache threshold in bytes.
     */
    private void initializeContentCache()
    {
        // Without this parameter, the content cache is left as it was.
        String contentCache = context.getInitParameter( "content-cache" );

        if( contentCache != null )
        {
            CollabReusable.setContentCache( contentCache );
        }
    }

    /**
     * Import the database contents from the configured migration data file.
     *
     * @return {@code true} if the database was imported, {@code false} otherwise
     */
    private boolean doDatabaseImport()
    {
        String dbDataFilePath = CollabConfig.instance.getDatabaseMigrationPath();

        // Each guard below logs and returns false, leaving the database untouched. The guards
        // reject a blank path, a missing or unreadable file, no engine, a database that already
        // has tables, or a dump from a different build.
        if( StringUtils.isBlank( dbDataFilePath ) )
        {
            LOG.info( "No database migration path specified" );
            return false;
        }

        File dbDataFile = new File( dbDataFilePath );
        // The canonical path appears only in log messages; the file itself is opened by the path
        // as given.
        String realDbDataFilePath = PathUtils.canonicalize( dbDataFile );
        LOG.info( "Database migration data file path set to: " + realDbDataFilePath );

        if( !dbDataFile.exists() )
        {
            LOG.info( "Database migration data file doesn't exist: " + realDbDataFilePath );
            return false;
        }
        if( !dbDataFile.canRead() )
        {
            LOG.error( "No permissions to read database migration data file: " + realDbDataFilePath );
            return false;
        }

        Engine engine = CollabReusable.getEngine( null );
        if( engine == null )
        {
            LOG.error( "Not able to migrate database data: Not able to create engine object" );
            return false;
        }

        try
        {
            DatabaseEngineImplementation engineImpl = (DatabaseEngineImplementation) engine.getImplData();
            DatabaseConnection connection = engineImpl.getDatabaseConnection();
            IDatabaseDialect dialect = connection.getDialect();
            Set<String> tables = dialect.getTables( connection );
            // Any existing table blocks the import, so loading never runs over data that is
            // already present.
            if( !tables.isEmpty() )
            {
                LOG.error( "Not able to migrate database data: the database contains the following tables: " + Joiner.on( ", " ).join( tables ) + ". You can only migrate data into an empty database.  This prevents accidental data erasure." );
                return false;
            }

            // The build check is skipped in internal dev mode, so dumps from other builds can be
            // loaded there.
            if( !SmartBearUtils.INTERNAL_DEV_MODE )
            {
                // check build number
                ZipFile zf = null;
                try
                {
                    zf = new ZipFile( dbDataFile );
                    // The dump is read as a zip whose product.properties entry holds the product
                    // name and build. For example, a dump build of "1234" against a product build
                    // of 1235 is rejected.
                    ZipEntry entry = zf.getEntry( "product.properties" );
                    Properties productProperties = new Properties();
                    productProperties.load( zf.getInputStream( entry ) );
                    String dumpName = productProperties.getProperty( "product" );
                    String dumpBuild = productProperties.getProperty( "build" );
                    String productBuild = Integer.toString( Product.current.getProductBuild() );
                    // The product build string is never null, so a dump without a build property
                    // always fails this check.
                    if( !StringUtils.equals( dumpBuild, productBuild ) )
                    {
                        LOG.error( "Not able to migrate database data: Migration data file came from " + dumpName + " with minor version " + dumpBuild );
                        return false;
                    }
                } finally
                {
                    if( zf != null )
                    {
                        zf.close();
                    }
                }
            }

            // closeQuietly in the finally block releases the stream whether loading succeeds or
            // throws.
            FileInputStream input = new FileInputStream( dbDataFile );
            try
            {
                ( (IEngineImplementationDataStore) engine.getImpl() ).initializeDataStore();

                // Both stores are initialized before loadEverything writes the dump into them.
                engine.getLargeObjectStore().initialize();

                LOG.info( "Starting database migration from: " + realDbDataFilePath );
                DataPackageUtils.loadEverything( input, engine, new NullProgressMonitor() );
                LOG.info( "Finished database migration" );

                // Email is disabled only after loadEverything returns. An exception skips this
                // step and makes the import report false.
                disableEmailNotifications( engine );

            } finally
            {
                IOUtils.closeQuietly( input );
            }
        }
        catch( Exception e )
        {
            // Any exception, including one from the zip check, is logged and yields false. The
            // outer finally still closes the session.
            LOG.error( "Not able to migrate database data from " + realDbDataFilePath, e );
            return false;
        }
        finally
        {
            CollabReusable.closeSession( true );
        }
        return true;
    }

    private void disableEmailNotifications( final Engine engine )
    {
        SystemGlobals globals = engine.getSystemGlobals();
        // Email is turned off in the globals before the notice is built and sent.
        globals.setEmailEnabled( false );

        LOG.info( "Email notifications disabled after load from dump." );

        try
        {
            // The notice goes to the system user's address, with a link to the administration
            // email settings page.
            EmailBean email = Mailer.createEmailBean(engine,
                    globals.getDefaultFromAddress(),
                    "",
                    new String[] { engine.userGetSystem().getEmail() }, // recipient
                    engine.userGetSystem().getDisplayName(),
                    null,
                    null,
                    "Email notifications disabled",
                    "Because the "
                    + Product.current.getProductName()
                    + " database was restored from a dump file, "
                    + "email notifications have been disabled.  This is done to prevent users from receiving duplicate "
                    + "or otherwise spurious email messages.  To reenable email notifications, see the email tab "
                    + "of the administration settings page: <"
                    + globals.getUrlExternalObject( "go?step=AdminEmail&page=Admin", false )
                    + ">.");
            Mailer.sendEmail( email );
        }
        catch( MessagingException me )
        {
            // A send failure is only logged; email stays disabled either way.
            LOG.error( "Could not send administrator an email regarding the disabling of email notifications.", me );
        }
    }

    /**
     * Create report views.  Currently this routine doesn't work, so it can't be called at all.
     */
    private void createReportViews( final Engine engine )
    {
        throw new AssertionError( "This routine doesn't work yet.  It's here in case we choose to do this in future." );
    }

    /**
     * Return a reference to the document provider.
     */
    public DocumentProvider getDocumentProvider()
    {
        // Null until start has created it.
        return this.documentProvider;
    }

    /**
     * Return a reference to the spreadsheet provider.
     */
    public SpreadsheetProvider getSpreadsheetProvider()
    {
        // Null until start has created it.
        return this.spreadsheetProvider;
    }

    /**
     * Return a reference to the parse lines cache.
     */
    public ParseLinesCache getParseLinesCache() { return this.parseLinesCache; }

    /**
     * Return a reference to the syntax highlighting cache.
     */
    public SyntaxColoringHtmlCache getSyntaxHighlightCache() { return this.syntaxHighlightCache; }

    /**
     * Return a reference to the version diff cache.
     */
    public VersionDiffCache getVersionDiffCache() { return this.versionDiffCache; }

    /**
     * The size comes from a system property, with the default passed to parseLongSpecial. Values
     * above Integer.MAX_VALUE are clamped so the int cast cannot wrap; for example, 3000000000
     * becomes 2147483647 rather than a negative number.
     */
    private final ParseLinesCache initializeParseLinesCache() {
        String cacheSizeString = System.getProperty("com.welvitro.lines.cache.size");

        long cacheSize = NumberUtils.parseLongSpecial(cacheSizeString, DEFAULT_PARSE_LINES_CACHE_SIZE);
        if(cacheSize > Integer.MAX_VALUE) {
            cacheSize = Integer.MAX_VALUE;
        }

        return new ParseLinesCache((int) cacheSize);
    }

    /**
     * Uses the same size scheme as the parse-lines cache, with its own property and default.
     */
    private final static SyntaxColoringHtmlCache initializeSyntaxCache() {
        String cacheSizeString = System.getProperty("com.welvitro.syntax.cache.size");
        long cacheSize = NumberUtils.parseLongSpecial(cacheSizeString, DEFAULT_SYNTAX_HIGHLIGHT_CACHE_SIZE);
        if(cacheSize > Integer.MAX_VALUE) {
            cacheSize = Integer.MAX_VALUE;
        }

        return new SyntaxColoringHtmlCache((int) cacheSize);
    }

    private final static VersionDiffCache initializeVersionDiffCache() {
        // Reuses the VersionDiffCache singleton rather than creating a separate cache.
        return VersionDiffCache.getInstance();
    }

    /**
     * Checked exception used inside start to abort the startup sequence. Its message becomes the
     * initialization error set through CollabUtils.
     */
    private static class StartupException extends Exception
    {
        private static final long serialVersionUID = -946039754431413605L;

        public StartupException( String message )
        {
            super( message );
        }

        /**
         * start logs the cause together with the message.
         */
        public StartupException( String message, Exception cause )
        {
            super( message, cause );
        }
    }
}
