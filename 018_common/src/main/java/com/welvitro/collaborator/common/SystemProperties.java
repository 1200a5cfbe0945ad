package com.welvitro.collaborator.common;

/**
 * The list of available system properties that can be set via command line
 */
public interface SystemProperties
{
	/**
	 * Set this property to an implementation of {@link com.welvitro.collaborator.common.security.auth.UserAuthenticator interface}
	 * in order to override the GebRegex-based authenticator. An external authenticator will be consulted after the embedded one,
	 * so it can extend, replace or use the embedded one as a plug-in. For example, you can provide a development authenticator
	 * with the following command line:<p>
	 * -Dsmartbear.userauth.class=com.welvitro.collaborator.test.SimpleUserValidator
	 */
	public static final String USER_AUTHENTICATOR_CLASS = "smartbear.userauth.class";

	/**
	 * The session timeout value, in minutes. <tt>0</tt> disables session expiration.
	 */
	public static final String RPC_SESSION_TIMEOUT = "smartbear.rpc.session.timeout";

	/**
	 * The number of threads that should be used to convert binary file contents to text.<br> Defaults to 1.<br> 0
	 * disables binary file conversion
	 */
	public static final String BINARY_FILE_CONVERTER_THREADS = "com.welvitro.ccollab.binary.converter.threads";

	/**
	 * Threshold for the maximum size of unpacked binary file page-content (to protect the server from malicious PDFs<br>
	 * Current default: 100MB.
	 */
	public static final String MAX_PAGE_CONTENT_STREAM_LENGTH = "com.welvitro.ccollab.binary.converter.pdf.maxcontentstreamlength";

	/**
	 * The number of worker threads created for the Trigger framework. Defaults to 5.
	 */
	public static final String TRIGGER_THREADS = "smartbear.trigger.threads";

	/**
	 * The number of seconds that an execution of the Trigger script may take. When this limit is exceeded, the Groovy
	 * thread is interrupted, and the execution is aborted. Defaults to 5.
	 */
	public static final String TRIGGER_TIMEOUT_SECONDS = "smartbear.trigger.timeout.seconds";

	/**
	 * Disables periodic updates of <i>Seat Count</i> value - used for fixed ("perpetual") licenses only. <tt>true</tt>
	 * by default (periodic updates will be done under some circumstances).
	 */
	public static final String NO_PERIODIC_UPDATE = "com.welvitro.ccollab.license.noperiodicupdate";

	/**
	 * The period of client status updates, in seconds. If set to <ins>-1</ins>, application state update ("logged in")
	 * is disabled
	 */
	public static final String APPSTATE_PERIOD = "smartbear.appstate.period";

	/**
	 * Delay of first status call - this should be enough for license validation to complete - in seconds, default =
	 * 60s.
	 */
	public static final String APPSTATE_STARTUP_DELAY = "smartbear.appstate.startup.delay";

	/**
	 * Declines binary files, so they're uploaded to CC empty.<br> Default is false.<br> Used mostly for testing -
	 * saving delay on uploading.
	 */
	public static final String UPLOAD_IGNORE_BINARY_FILE = "smartbear.ccollab.upload.ignore.binary.file";

	/**
	 * Allows to override redirect url to load server logout page on logout in case of SSO login. Null by default, which
	 * means logout is performed locally, URL is constructed from Saml preferences.
	 */
	public static final String SSO_LOGOUT_REDIRECT_URL = "smartbear.ccollab.sso.logout.redirect.url";

	/**
	 * Defines file upload size that will be truncated to save time and bandwidth.
	 */
	public static final String FILE_UPLOAD_TRUNCATION_THRESHOLD = "smartbear.ccollab.upload.truncate.size";

	/**
	 * Number of client chat message submissions per client per minute. Exceeding this limit will result in
	 * InvalidClient redirect I.e. kill the chat client. Currently applies only to chat services over HTTP.
	 */
	public static final String CHAT_REQUESTS_PER_MINUTE = "smartbear.chat.request.limit";

	/**
	 * This property can be used to log long SQL queries that take longer than the specified number of milliseconds. If
	 * set to 0, it is equivalent to setting it to java.lang.Integer.MAX_VALUE.
	 */
	public static final String LONG_QUERY_THRESHOLD = "com.welvitro.database.longquerythreshold";

	/**
	 * The maximum number of diffs to be stored in memory cache.  Default to 100
	 */
	public static final String DIFF_CACHE_MAX_ENTRIES_MEMORY = "com.welvitro.diff.cache.maxentries.memory";

	/**
	 * Sets the scale ratio (time resolution ratio or antialiasing ration) in Diff Viewer to get better image visual
	 * quality
	 */
	public static final String IMAGE_RESOLUTION_SCALE_IN_DIFFVIEWER = "com.welvitro.diff.image.resolution.scale";

	/**
	 * Sets the internal image type in Diff Viewer to the requested value (RGB integer or ARGB). Defaults to ARGB
	 */
	public static final String IMAGE_TYPE_IN_DIFFVIEWER = "com.welvitro.diff.image.type";

	/**
	 * Sets graphical processing framework used for image conversion and rendering in Diff Viewer.
	 * <ul>
	 * <li><i>awt</i> - Java AWT 2D (older framework),</li>
	 * <li><i>jfx</i> JavaFX (newer framework, default)</li>
	 * </ul>
	 * <i>jfx</i> option is required for SVG format support and is expected to run faster than <i>awt</i> (unless the
	 * image reading is done via third party library of course).
	 */
	public static final String IMAGE_CONVERSION_FRAMEWORK_IN_DIFFVIEWER = "com.welvitro.diff.image.conversion.framework";

	/**
	 * The maximum number of diffs to be stored in DB cache.  Default to cache everything
	 */
	public static final String DIFF_CACHE_MAX_ENTRIES_DATABASE = "com.welvitro.diff.cache.maxentries.database";

	/**
	 * Maximum number of lines metrics to cache in memory
	 */
	public static final String METRICS_CACHE_MAX_ENTRIES = "com.welvitro.filemetrics.cache.maxentries";

	/**
	 * Maximum total size of the text lines cache in memory
	 * 
	 * @deprecated Used to control the size of the parse lines cache, not used anymore but retained for
	 *             backwards compatibility
	 */
	@Deprecated
	public static final String PARSE_LINES_CACHE_MAX_SIZE_MEMORY = "com.welvitro.lines.cache.size";

	/**
	 * Maximum total size of the syntax highlighter cache in memory
	 */
	public static final String SYNTAX_HIGHLIGHT_CACHE_MAX_SIZE_MEMORY = "com.welvitro.syntax.cache.size";

	/**
	 * SCM Access cache time to live
	 */
	public static final String SCM_ACCESS_CACHE_TTL = "com.welvitro.scm.access.cache.ttl";

	/**
	 * Enables second-level data cache. True by default.
	 */
	public static final String USE_DATA_CACHE_L2 = "com.welvitro.engine.data.cache.l2";

	/**
	 * Maximum time in minutes to re-send notification emails that failed before they are deleted. Defaults to 240 min
	 * (4 hours)
	 */
	public static final String EMAIL_NOTIFICATION_MAX_RETRY_TIME = "com.welvitro.ccollab.notification.max.retry.timeout";

	/**
	 * Minimum time in minutes between retrying to send notification emails that failed. Defaults to 60
	 */
	public static final String EMAIL_NOTIFICATION_RETRY_INTERVAL = "com.welvitro.ccollab.notification.max.retry.interval";

	/**
	 * Disables the XSRF protection for all services if set to 'true' default is 'false'
	 */
	public static final String DISABLE_XSRF_PROTECTION_PROPERTY = "com.welvitro.ignore.gwt.strong.name";

	/**
	 * Forces periodic license update on server startup. This property may need to be turned off manually in case of
	 * some important failure in license update chain.
	 */
	public static final String FORCE_PERIODIC_UPDATE_PROPERTY = "com.welvitro.ccollab.license.forceperiodicupdate";

	/**
	 * Forces the usage of prepared statements in CC. The default value of this property is false.
	 */
	public static final String USE_PREPARED_STATEMENTS = "com.welvitro.ccollab.datamodel.usepreparedstatements";

	/**
	 * The number of retries which HTTP connections are retried automatically.
	 */
	public static final String HTTP_RETRIES = "com.welvitro.ccollab.http.retries";

	/**
	 * If true CC disables optimistic locking for critical operations Default is false.
	 */
	public static final String CHECK_CONCURRENT_ACCESS = "com.welvitro.ccollab.server.check-concurrent";

	/**
	 * The maximum number of entries to store in each client log
	 */
	public static final String CLIENT_LOG_MAX_ENTRIES = "com.welvitro.web.debug.max.log.entries";

	/**
	 * Completely disable creating new comments for participants that don't have moderator rights. Applies to any review
	 * that has been started.
	 */
	public static final String DISABLE_PARTICIPANT_COMMENTS = "com.welvitro.server.disable.comments";

	/**
	 * Enables web-hook server certificate verification.
	 */
	public static final String WEBHOOKS_ENABLE_SSL_VERIFICATION = "com.welvitro.collab.datamodel.remotesystem.webhooks.ssl.enable";

	/**
	 * Disables the use of regexp_like in the database
	 */
	public static final String DISABLE_ORACLE_REGEXP_LIKE = "com.welvitro.database.disable_oracle_regexp_like";

	/**
	 * Controls the statistics
	 */
	public static final String ENABLE_STATISTICS = "com.welvitro.collab.enable_statistics";

	/**
	 * Turns off parity check for query block processing. Normally the query is split into blocks according to amount of
	 * parameters. this forces block size to be power of 2.
	 */
	public static final String CHUNK_FOR_32_JDK = "com.welvitro.ccollab.datamodel.manager.chunk.for.32.jdk";

	/**
	 * Minimum number of rows to cache (buffer) for database operations
	 */
	public static final String ROWS_TO_BUFFER = "com.welvitro.collab.datamodel.manager.rows.to.buffer";

	/**
	 * Maximum number of rows to cache (buffer) for database operations
	 */
	public static final String ROWS_FROM_BUFFER = "com.welvitro.collab.datamodel.manager.rows.from.buffer";

	/**
	 * Time alocated for JIRA issue update (in seconds)
	 */
	public static final String REMOTE_SYSTEM_ITEM_UPDATE_INTERVAL = "com.welvitro.collab.datamodel.remotesystemitem.update.interval";

	/**
	 * Time interval to cache issue info for all remote systems (in seconds)
	 */
	public static final String REMOTE_SYSTEM_ISSUE_INFO_UPDATE_INTERVAL = "com.welvitro.collab.datamodel.remotesystem.issuemeta.update.interval";

	/**
	 * Time (in seconds) to wait between API calls in the exception situation
	 */
	public static final String REMOTE_SYSTEM_API_RETRY_SECONDS = "com.welvitro.collab.datamodel.remotesystem.api.client.retry.seconds";

	/**
	 * Number of API call attempts in the exception situation
	 */
	public static final String REMOTE_SYSTEM_API_RETRY_ATTEMPTS = "com.welvitro.collab.datamodel.remotesystem.api.client.retry.attempts";

	/**
	 * Time interval to call get updates from activitystream for all remote systems (in seconds)
	 */
	public static final String ACTIVITY_UPDATE_SECONDS = "com.welvitro.collab.datamodel.activity.update.interval";

	/**
	 * Allows Remote Systems API Clients (JIRA/Bugzilla/Rally/etc) to construct and cache the HTTP socket timeout value
	 */
	public static final String REMOTE_SYSTEM_SOCKET_TIMEOUT = "com.welvitro.collab.datamodel.remotesystem.socket.timeout";

	/**
	 * Maximum simultaneously cached issue tracker/SCM connections size
	 */
	public static final String REMOTE_SYSTEM_CACHE_SIZE = "com.welvitro.collab.datamodel.remotesystem.cache.size";

    /**
     * Name of the system property, passed on the command line as -D followed by this key and a
     * value. Only the string value has to match what is set at startup, so changing the key makes
     * existing command lines stop applying while still compiling. Like every field in this
     * interface, it is implicitly public, static and final.
     */
    public static final String REMOTE_SYSTEM_LOOK_FOR_FILES_IN_DB = "com.welvitro.collab.datamodel.remotesystem.look.for.files.in.db";

	/**
	 * The time in milliseconds that Bibucket Server Remote System Client will wait between subsequent calls for
	 * BitbucketServerApiClient.
	 */
	public static final String BITBUCKET_SERVER_API_CALL_DELAY = "com.welvitro.collab.datamodel.remotesystem.bitbucketserver.api.delay";

	/**
	 * Disable SSO if this property is set to true
	 */
	public static final String DISABLE_SAML_SSO = "com.welvitro.server.sso.disable";

	/**
	 * Asks to add an additional "Automatic merge of the Workspace type is not allowed" chat message when a participant
	 * tries to merge a WORKSPACE review illegally.
	 */
	public static final String ADD_CHAT_MESSAGE_WHEN_AUTO_MERGE_NOT_ALLOWED = "com.welvitro.web.review.enable.auto.merge.not.allowed.chat.message";

	/**
	 * Enables (or disables) email notification in Rework phase of review.
	 */
	public static final String REVIEW_NOTIFICATIONS_IN_REWORK_PHASE = "com.welvitro.review.workflow.phase.rework.notification";

	/**
	 * Options for the database search provider of each searchable entity type
	 */
	public static final String REVIEW_SEARCH_PROVIDER_OPTIONS = "com.welvitro.collab.database.search.review";
	/**
	 * Options for the database search provider of changelists. This key and the three below it use
	 * the same prefix as the review key above, com.welvitro.collab.database.search, followed by
	 * the entity type. Changing the prefix here without changing it in the review key makes the
	 * five keys stop sharing one naming scheme.
	 */
	public static final String CHANGELIST_SEARCH_PROVIDER_OPTIONS = "com.welvitro.collab.database.search.changelist";
	/**
	 * Options for the database search provider of files. The key is spelled exactly as written.
	 * Some keys in this interface start with com.welvitro.collab and others with
	 * com.welvitro.ccollab, so copy the key rather than rebuild it from a neighbouring one.
	 */
	public static final String FILE_SEARCH_PROVIDER_OPTIONS = "com.welvitro.collab.database.search.file";
	/**
	 * Options for the database search provider of comments. Each entity type has its own key, so
	 * setting one of these properties has no effect on the others.
	 */
	public static final String COMMENT_SEARCH_PROVIDER_OPTIONS = "com.welvitro.collab.database.search.comment";
	/**
	 * Options for the database search provider of defects. This is the last of the five search
	 * provider keys, one each for reviews, changelists, files, comments and defects.
	 */
	public static final String DEFECT_SEARCH_PROVIDER_OPTIONS = "com.welvitro.collab.database.search.defect";

	/**
	 * Used by client-configuration servlet to override the configured target origin for iFrame communication
	 */
	public static final String IFRAME_TARGET_ORIGIN = "com.welvitro.web.target.origin";

	/**
	 * Turn on Simulink Integration 
	 */
	public static final String SIMULINK_INTEGRATION = "com.welvitro.ccollab.simulink";
}
