package com.welvitro.ccollab;

import com.welvitro.ccollab.contentstore.ContentStoreFactory;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.ccollab.datamodel.manager.EngineManagerTrivial;
import com.welvitro.ccollab.datamodel.manager.IEngineFactory;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.html.Icon;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.database.DatabaseDialectHypersonic;
import com.welvitro.database.DatabaseTimer;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.encoders.HtmlContentEncoder;
import com.welvitro.html.Browser;
import com.welvitro.notification.EmailNotifier;
import com.welvitro.text.AbstractTextDecorator;
import com.welvitro.text.CompositeTextDecorator;
import com.welvitro.text.HtmlLineDecorator;
import com.welvitro.text.HyperlinkTextDecorator;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Strings;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

public final class CollabReusable {
	public static final String SEARCH_FIELD_NAME = "superSearchField";
	public static final String SEARCH_ALWAYS = "searchAlways";
	
	//===============================================================================
    // Initialization
    //===============================================================================
	private static boolean initComplete = false;
	private static String lastUrlBase = null;
	private static String contentCache = "collaborator-content-cache";
    private static final Log log = LogFactory.getLog(CollabReusable.class);
	
	public static synchronized boolean init(HttpServletRequest request) {
		if (initComplete) return true;
		
		CodeCollaborator.getInstance().start();
		
		if (!CodeCollaborator.getInstance().isStarted())
			return false;
		
		String url = getExternalUrlFromRequest(request);
		if (url.indexOf("localhost") < 0 && getEngine(null) == null)
			return false;
		setLastUrlBase(url);
		initComplete = true;
		return true;
	}

    public static String getContextPath() {
        ServletContext servletContext = CodeCollaborator.getInstance()
                .getServletContext();
        if (servletContext == null)
            return "";

        return servletContext.getContextPath();
    }

    public static String getExternalUrlFromRequest(ServletRequest request) {
        StringBuilder result = new StringBuilder(50);

        result.append(request.getScheme()).append("://");
        result.append(request.getServerName()).append(':').append(request.getServerPort());
        result.append(getContextPath());
        return result.toString();
    }

    /**
	 * Sets the location of the content cache.
	 */
	static synchronized void setContentCache(String contentCache) {
		CollabReusable.contentCache = contentCache;
		DatabaseDialectHypersonic.setContentCacheDir(contentCache);
	}

	/**
	 * Gets the content cache directory.
	 */
	public static synchronized File getContentCache() {
		return new File(contentCache);
	}

	private static void setLastUrlBase(String url) {
		lastUrlBase = url;
		if (url != null && url.indexOf("localhost") < 0) {
			Engine engine = getEngine(null);
			String urlExternalGlobal = engine.getSystemGlobals().getUrlExternal(false);
			if (engine.getExternalUrl() == null && StringUtils.isBlank(urlExternalGlobal))
				engine.getSystemGlobals().setUrlExternal(url);
		}
	}

	private static synchronized String getUrlBaseFromLast() {
		return lastUrlBase;
	}

	//===============================================================================
	// Thread-local variables for transaction data and current user.
	//===============================================================================
	private static final ThreadLocal<Engine> threadLocalEngine = 
		new ThreadLocal<Engine>();
	private static final ThreadLocal<User> threadLocalCurrentUser = 
		new ThreadLocal<User>();
	private static final AbstractTextDecorator DEFAULT_DECORATOR = 
		new CompositeTextDecorator(
			new AbstractTextDecorator[] {
					HyperlinkTextDecorator.INSTANCE,
					HtmlLineDecorator.INSTANCE
			});

	//===============================================================================
	// Maintenance of Engine instances used by the server.
	//===============================================================================
	/** Method is made package local. */
	static IEngineManager getEngineManager() {
		return engineManager;
	}

	//===============================================================================
	// The main interface of end-user functionality.
	//===============================================================================

	/**
	 * Get the Engine object for this user's transaction.  <code>null</code> can be 
	 * passed when the request is unavailable.  Can return <code>null</code> if 
	 * engine manager could not return an engine object. 
	 */
	@SuppressWarnings("javadoc")
	public static Engine getEngine(HttpServletRequest request) {
		Engine engine = threadLocalEngine.get();
		if (engine == null) {
			try {
				engine = engineManager.acquire();
			} catch (Exception e) {
			    CodeCollaborator codeCollaborator = CodeCollaborator.getInstance();
			    if (codeCollaborator.isStarted()) {
			        log.error("Could not acquire engine object.", e);
			    } else {
		            log.error("Could not acquire engine object because the application is not started properly.", e);
			    }
				setLastManagerException(e);
				return null;
			}
			threadLocalEngine.set(engine);
			engine.setSaveImmediateMode(true);
			if (request != null) {
				String contextUrl = getExternalUrlFromRequest(request);
				if (StringUtils.isNotBlank(contextUrl)) {
					engine.setExternalUrl(contextUrl);
				}
			}
		}
		
		return engine;
	}

	/**
	 * Get engine User object for this user's transaction.
	 */
	public static User getEngineUser(Integer userId) {
		return getEngine(null).loadEngineObjectById(User.class, userId);
	}

	/**
	 * Get engine User object for this user's transaction.
	 */
	public static User getEngineUser(String userLogin) {
		return getEngine(null).userByLogin(userLogin);
	}

	/**
	 * Sets the current User for this user's transaction.
	 */
	public static void setCurrentUser(User user) {
		threadLocalCurrentUser.set(user);
	}

	/**
	 * Gets the current User for this user's transaction.
	 */
	public static User getCurrentUser() {
		return threadLocalCurrentUser.get();
	}
	
	/**
	 * Get the last exception that broke query for engine object. It still can be
	 * <code>null</code>.
	 * 
	 * @return last exception that broke query for engine object
	 */
	public static Exception getLastManagerException() {
		synchronized (exceptionLock) {
			return lastManagerException;
		}
	}

	/**
	 * Set the last exception that occurred while engine object was acquired.
	 * 
	 * @param exception exception that occurred last
	 */	
	public static void setLastManagerException(Exception exception) {
		synchronized (exceptionLock) {
			lastManagerException = exception;
		}
	}

	/**
	 * An object used as a monitor for last exception.
	 */
	private static Object exceptionLock = new Object();
	
	/**
	 * The exception that broke the last engine acquisition, or <code>null</code>.
	 */
	private static Exception lastManagerException = null;
	
	/**
	 * EngineManager instance
	 */
	private static final IEngineManager engineManager =
		new EngineManagerTrivial(new IEngineFactory() {
			public Engine createEngine() throws NamingException, SQLException {
				Connection dbConnection = getDatabaseConnection();
				DatabaseManager.DatabaseType currentDbType = DatabaseManager.getDatabaseType();
				
				if (currentDbType == null) {
				    boolean inited = DatabaseManager.initializeDatabaseType(dbConnection);
				    if (!inited) {
				        String databaseProductName = DatabaseManager.getDatabaseProductName(dbConnection);
				        log.fatal("Unsupported database type: " + databaseProductName);
				        dbConnection.close();
				        throw new SQLException("Unsupported database type: " + databaseProductName);
				    }
				    currentDbType = DatabaseManager.getDatabaseType();
				}
				
				QueryExecutionMonitor monitor = QueryExecutionMonitor.getInstance();
				monitor.start();
				DatabaseEngineImplementation engineImpl = currentDbType.getEngineImpl(dbConnection, monitor);
				ILargeObjectStore contentStore = ContentStoreFactory.getInstance().getObjectStore(contentCache);
				return new Engine.Builder(
				        engineImpl,
				        contentStore,
				        TextLineCounterFactory.getInstance(),
				        CodeCollaborator.getInstance().getParseLinesCache()
				        ).setNotifier(EmailNotifier.getInstance())
				        .setDocumentProvider(CodeCollaborator.getInstance().getDocumentProvider())
                        .setSpreadsheetProvider(CodeCollaborator.getInstance().getSpreadsheetProvider())
				        .getEngine();
			}
		});

	/**
	 * Finish processing the current request.
	 * 
	 * @param successful <code>true</code> when query could be considered successful
	 */
	public static void closeSession(boolean successful) {
		try {
			User currentUser = threadLocalCurrentUser.get();
			if (currentUser != null) {
				threadLocalCurrentUser.remove();
			}
			
			Engine engine = threadLocalEngine.get();
			if (engine != null) {
				threadLocalEngine.remove();
				engine.setExternalUrl(null);
				engineManager.putBack(engine, successful);
			}
		} catch (Throwable t) {
			log.error("closeSession()", t);
		}
	}

	/**
	 * Return an external URL for this server that links to a specific page within this Collab
	 * instance.
	 * 
	 * This is calculated from the engine's external URL, or else the last known URL base.
	 * 
	 * Returns just the base URL if the <code>relative</code> parameter was <code>null</code> or empty.
	 */
	public static String getUrl(String relative) {
		String url = getEngine(null).getExternalUrl();
		if (url == null || url.length() == 0)
			url = getUrlBaseFromLast();

		if (relative != null && relative.length() > 0) {
			if (relative.charAt(0) != '/')
				url += '/';
			url += relative;
		}

		return url;
	}

	/**
	 * Return an URL relative to current address that links to a specific page within this Collab
	 * instance.
	 */
	public static String getUrlToControllerRelative(String controller) {
		return getUrlToControllerRelative(controller, Collections.<String,String>emptyMap());
	}

	/**
	 * Return an URL relative to current address that links to a specific page within this Collab
	 * instance.
	 */
	public static String getUrlToControllerRelative(String controller, Map<String,String> params) {
		StringBuilder sb = new StringBuilder();
		sb.append("go?page=").append(Strings.urlEncode(controller));
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append("&").append(Strings.urlEncode(entry.getKey())).append("=").append(Strings.urlEncode(entry.getValue()));
		}
		return sb.toString();
	}
	
	/**
	 * Return an URL relative to current address that points to a specific Controller's class.
	 */
	public static String getUrlToControllerRelative(Class<? extends Controller> clazz) {
		return getUrlToControllerRelative(getControllerName(clazz));
	}
	
	/**
	 * Return an URL relative to current address that points to a specific Controller's class.
	 */
	public static String getUrlToControllerRelative(Class<? extends Controller> clazz, Map<String,String> params) {
		return getUrlToControllerRelative(getControllerName(clazz), params);
	}
	
	private static String getControllerName(Class<? extends Controller> clazz) {
		String className = clazz.getName();
		return className.substring(className.lastIndexOf('.') + 1);
	}

	public static String getPathOnDisk(String relativePath) {
		return CodeCollaborator.getInstance().getServletContext().getRealPath(relativePath);
	}

	/**
	 * Gets default text decorator.
	 * 
	 * @return default text decorator.
	 */
	public static AbstractTextDecorator getDefaultTextDecorator() {
		return DEFAULT_DECORATOR;
	}	
	
	/**
	 * Format text using content encoder and default text decorator.
	 * 
	 * @param text text to be formatted
	 * @return formatted HTML
	 */
	public static String getFormattedHtml(String text) {
		return DEFAULT_DECORATOR.decorate(text, HtmlContentEncoder.INSTANCE);
	}

	/**
	 * Convert text to a reasonably nice XML name.  This lower-cases the text, replaces each run of
	 * characters other than letters and digits with a dash, and removes a leading dash.
	 *
	 * @param text the string to convert to an XML name.
	 * @return <code>text</code> converted to a reasonably nice XML name.
	 */
	public static String makeXmlTag(String text) {
		String result = text.toLowerCase().replaceAll("[^a-zA-Z0-9]+", "-");
		if (result.startsWith("-")) {
			result = result.substring(1);
		}
		return result;
	}
	
	/**
	 * @param path path to be formatted
	 * @param browser browser to be encode path for
	 * @return formatted HTML representation of this path 
	 */
	public static String getWrappablePathHtml(String path,
			Browser browser) {
		return getWrappablePathHtml(path, browser.getZeroWidthSpace());
	}
	
	/**
	 * @param path path to be formatted
	 * @param htmlLineBreak HTML line break characters. For XHTML and HTML5 use &amp;#8203;, for other cases use &amp;nbsp;<wbr/>
	 * @return formatted HTML representation of this path 
	 */
	static String getWrappablePathHtml(String path,
			String htmlLineBreak) {
		final StringBuilder result = new StringBuilder(path.length() + 10);
		
		int start = 0;
		while (start < path.length()) {
			int nextPathSep = PathUtils.indexOfPathSeparator(path, start+1);
			if (nextPathSep < 0 || nextPathSep == path.length()-1) {
				result.append(CollabReusable.htmlEncodePathSegment(path.substring(start)));
				break;
			} else {
				result.append(CollabReusable.htmlEncodePathSegment(path.substring(start, nextPathSep + 1)));
				result.append(htmlLineBreak);
			}
			start = nextPathSep + 1;
		}
		
		return result.toString();
	}
	
	private static String htmlEncodePathSegment(String segment) {
		return StringUtils.replace(
				ESAPI.encoder().encodeForHTML(segment),
				" ",
				"&nbsp;");
	}

	//===============================================================================
	// Small helper interface for getting Connections 
	//===============================================================================
	/**
	 * Acquire a Connection to the database from the servlet container.
	 */
	public static Connection getDatabaseConnection() throws NamingException, SQLException {
		Context initCtx = new InitialContext();
		Context envCtx = (Context) initCtx.lookup("java:/comp/env");
		DataSource ds = (DataSource) envCtx.lookup("jdbc/collabserver");

		Connection dbConnection = ds.getConnection();
		dbConnection = new CloseOnceConnection(dbConnection);
		
		dbConnection = DatabaseTimer.wrap(dbConnection);
		
        String catalog = CollabConfig.instance.getDatabaseCatalogName();
        if (StringUtils.isNotBlank(catalog)) {
            try {
                dbConnection.setCatalog(catalog);
            } catch (SQLException e) {
                try {
                    dbConnection.close();
                } catch (SQLException ignored) {
                    // keep the original exception
                }
                throw e;
            }
        }

		return dbConnection;
	}

    public static String getIconedLink(String href, String htmlDisplay, Icon icon) {
        return "<a href=\"" + href + "\" class=\"Image\">" + icon.getHtml()
                + "<span>" + htmlDisplay + "</span></a>";
    }
    
    public static Charset getCharset(String charsetName) {
        Charset result = null;
        if (!"auto".equals(charsetName)) {
            try {
                result = Charset.forName(charsetName);
            } catch (IllegalCharsetNameException icne) {
                // This is OK, just return null.
                result = null;
            } catch (UnsupportedCharsetException uce) {
                // This is OK, just return null.
                result = null;
            }
        }

        return result;
    }

}
