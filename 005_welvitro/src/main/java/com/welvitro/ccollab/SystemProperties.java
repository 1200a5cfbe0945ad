package com.welvitro.ccollab;

/** Lists the system properties used to configure SmartBear Collaborator servers.
 */
public interface SystemProperties {
	/** The name of the system property used to specify the class to use to authenticate
	 * a user during login to a custom authentication backend.
	 */
	public static final String USER_AUTHENTICATOR_CLASS = "smartbear.userauth.class";

	/** The maximum amount of time, in milliseconds, before an RPC session is invalidated due to
	 * inactivity.
	 */
	public static final String RPC_SESSION_TIMEOUT = "smartbear.rpc.session.timeout";

	/** Number of binary file converter threads used */
	public static final String BINARY_FILE_CONVERTER_THREADS = "com.welvitro.ccollab.binary.converter.threads";

	/** Set to "true" to prevent the server from periodically pushing license updates */
	public static final String NO_PERIODIC_UPDATE = "com.welvitro.ccollab.license.noperiodicupdate";

	/** Specifies the period, in seconds, of the AppState task. */
	public static final String APPSTATE_PERIOD = "smartbear.appstate.period";

	/** Specifies the startup delay, in seconds, of the AppState task. */
	public static final String APPSTATE_STARTUP_DELAY = "smartbear.appstate.startup.delay";

	/** Specifies the size in bytes above which an uploaded file is truncated.
	 */
	public static final String FILE_UPLOAD_TRUNCATION_THRESHOLD = "smartbear.ccollab.upload.truncate.size";

	/** When live chat is enabled, specifies the maximum number of requests per minute
	 * that will be allowed.
	 */
	public static final String CHAT_REQUESTS_PER_MINUTE = "smartbear.chat.request.limit";

	/**
	 * When diagnostics are enabled, long-running queries can be logged.  This setting specifies the
	 * minimum time to reach that status.
	 */
	public static final String LONG_QUERY_THRESHOLD = "com.welvitro.database.longquerythreshold";

	/** Specifies the maximum number of diffs cached in the memory-based diff cache */
	public static final String DIFF_CACHE_MAX_ENTRIES_MEMORY = "com.welvitro.diff.cache.maxentries.memory";

	/** Specifies the maximum number of diffs cached in the database-based diff cache */
	public static final String DIFF_CACHE_MAX_ENTRIES_DATABASE = "com.welvitro.diff.cache.maxentries.database";

	/** Specifies the maximum number of sets of file metrics that will be cached in memory. */
	public static final String METRICS_CACHE_MAX_ENTRIES_MEMORY = "com.welvitro.filemetrics.cache.maxentries";

	/** Specifies the maximum size of the parse lines cache, in memory. */
	public static final String PARSE_LINES_CACHE_MAX_SIZE_MEMORY = "com.welvitro.lines.cache.size";

	/** Specifies the maximum size of the syntax highlighting cache, in memory. */
	public static final String SYNTAX_HIGHLIGHT_CACHE_MAX_SIZE_MEMORY = "com.welvitro.syntax.cache.size";

	/** Specifies the maximum time, in milliseconds, that SmartBear Collaborator is allowed to retry a
	 * failed email attempt
	 */
	public static final String EMAIL_NOTIFICATION_MAX_RETRY_TIME = "com.welvitro.ccollab.notification.max.retry.timeout";

	/** Specifies the time, in milliseconds, between email notification retries.  */
	public static final String EMAIL_NOTIFICATION_RETRY_INTERVAL = "com.welvitro.ccollab.notification.max.retry.interval";

	/** Forces SmartBear Collaborator to periodically update its configuration from the
	 * license server.
	 */
	public static final String FORCE_PERIODIC_UPDATE_PROPERTY = "com.welvitro.ccollab.license.forceperiodicupdate";

	/** If <tt>"true"</tt>, enables use of prepared statements. */
	public static final String USE_PREPARED_STATEMENTS = "com.welvitro.ccollab.datamodel.usepreparedstatements";

	/** Specifies how many retry attempts to resend an http request will be made, upon failure. */
	public static final String HTTP_RETRIES = "com.welvitro.ccollab.http.retries";

	/**
	 * For DiffStrategies that support it, determines if the concurrent access of the diff
	 * job will be tracked when getting the diff results. In the event of more than one
	 * concurrent access, a variant set of debug information will be recorded.
	 */
	public static final String CHECK_CONCURRENT_ACCESS = "com.welvitro.ccollab.server.check-concurrent";
}
