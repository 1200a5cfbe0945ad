package com.welvitro.ccollab.client;

import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.datamodel.DataModelCommunicationException;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.xmlrpc.XmlRpcClientEngineImplementation;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.ssl.IUserConfirmation;
import com.welvitro.util.URIUtils;
import com.welvitro.util.commons.ObjectUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpcException;
import org.xml.sax.SAXParseException;

/**
 * static utility methods for performing various login related operations:
 * asking for a valid url,
 * connecting to an engine
 * logging into a server and returning the user
 * etc.
 */
public final class LoginUtils
{

  private LoginUtils()
  {
  }

  /**
   * Asks the user for the server URL, offering the given default. If the
   * entered string is blank or not a well formed URL, an exception is thrown.
   *
   * @param clientInterface the user interface
   * @param defaultUrl URL default that should be prepopulated if user has not entered one yet
   * @return the "canonical" URL, never <code>null</code>
   */
  public static URL askForUrl(ICollabClientInterface clientInterface, URL defaultUrl)
    throws CollabClientAskIOException, CollabClientServerConnectivityException, CollabClientInvalidInputException
  {
    String userInputUrlString = clientInterface.askUser(MESSAGE_PROMPT_COLLAB_URL, ObjectUtils.toString(defaultUrl));
    // Blank input is reported as a connectivity problem, not as invalid input.
    if (StringUtils.isBlank(userInputUrlString))
    {
      throw new CollabClientServerConnectivityException("No " + Product.current.getProductName() + " Server URL specified");
    }
    try
    {
      URL userInputUrl = new URL(userInputUrlString);
      // A URL that parses can still be rejected by validateUrl.
      URIUtils.validateUrl(userInputUrl);
      if (log.isDebugEnabled())
      {
        log.debug("user input url '" + userInputUrl.toExternalForm() + "'");
      }
      return userInputUrl;
    }
    catch (MalformedURLException e)
    {
      throw new CollabClientInvalidInputException("Invalid URL '" + userInputUrlString + "': " + e.getMessage(), e);
    }
  }

  public static Engine establishEngineConnection(URL url, String user, String password, String serverProxyHost, String serverProxyPort, IUserConfirmation userConfirmation)
    throws CollabClientServerConnectivityException, CollabClientServerUrlConnectionException, CollabClientIncompatibleVersionException
  {
    if (url == null)
    {
      throw new CollabClientServerUrlConnectionException("No url specified.", "You must configure a url for " + Product.current.getProductName());
    }

    String proxyHost = resolveProxyHost(url, serverProxyHost);
    String proxyPort = resolveProxyPort(url, serverProxyPort);

    // An entry in http.nonProxyHosts bypasses the proxy even when serverProxyHost was given
    // explicitly. Blank host and port are passed on as "no proxy".
    if (isHostInNonProxyList(url.getHost(), System.getProperty("http.nonProxyHosts")))
    {
      proxyHost = "";
      proxyPort = "";
    }

    if (StringUtils.isNotBlank(proxyHost))
    {
      log.debug("Using proxy server: " + proxyHost + ":" + StringUtils.defaultString(proxyPort, "(no port)"));
    }

    try
    {
      if (log.isDebugEnabled())
      {
        log.debug("connecting to server with url='" + url + "' " +
          "user='" + user + "' " +
          "password='" + (StringUtils.isBlank(password) ? "(blank)" : "(non-blank password)") + "'");
      }
      // The XML-RPC endpoint is always derived from the base url; see getXmlRpcUrl.
      XmlRpcClientEngineImplementation xmlRpcClient = new XmlRpcClientEngineImplementation("ccollab4",
                                                      getXmlRpcUrl(url), user, password,
                                                      proxyHost, proxyPort, userConfirmation);
      Engine engine = new Engine(xmlRpcClient, xmlRpcClient.getLargeContentStore());
      // The server build is checked before the client build, and both come before any licensed
      // features are applied. A mismatch therefore never changes Product's features or the enabled
      // SCMs.
      if (!DataModelUtils.isServerBuildHighEnough(engine))
      {
        String message = "This " + Product.current.getProductName() + " Server build is too old.  This client requires minimum " + Product.current.getProductName() + " Server build of " + Product.current.getMinimumJavaServerBuild();
        throw new CollabClientIncompatibleVersionException(message);
      }
      if (!DataModelUtils.isClientBuildHighEnough(engine))
      {
        String message = "This " + Product.current.getProductName() + " client is too old.  This server requires a minimum "
          + Product.current.getProductName() + " Client build of " + engine.getMinimumJavaClientBuild();
        throw new CollabClientIncompatibleVersionException(message);
      }
      // Must come before setSupportedScms, which reads these features through
      // Product.getFeatures().
      Product.setFeatures(xmlRpcClient.getLicensedFeatures());
      setSupportedScms();
      if (log.isDebugEnabled())
      {
        log.debug("Connected to server build " + engine.getServerBuild());
      }
      return engine;

    }
    catch (CollabClientIncompatibleVersionException e)
    {
      throw e;
    }
    catch (Throwable e)
    {
      // translate specialized errors
      if (ExceptionUtils.indexOfType(e, FileNotFoundException.class) >= 0)
      {
        throw new CollabClientServerUrlConnectionException(url.toExternalForm(), "File not found", e);
      }
      else if (ExceptionUtils.indexOfType(e, UnknownHostException.class) >= 0)
      {
        throw new CollabClientServerUrlConnectionException(url.toExternalForm(), "Unknown Host", e);
      }
      else if (ExceptionUtils.indexOfType(e, SAXParseException.class) >= 0)
      {
        throw new CollabClientServerUrlConnectionException(url.toExternalForm(), "Bad Protocol", e);
      }
      else if (ExceptionUtils.indexOfType(e, ClassCastException.class) >= 0)
      {
        throw new CollabClientIncompatibleVersionException("Incompatible client and server versions.  This client does not support downlevel servers.  Install the correct client for your server.",
          e);
      }
      else if (ExceptionUtils.indexOfType(e, SocketTimeoutException.class) >= 0)
      {
        throw new CollabClientServerUrlConnectionException(url.toExternalForm(), "Network socket timed out waiting for server to respond", e);
      }
      else if (ExceptionUtils.indexOfType(e, IOException.class) >= 0)
      {
        throw new CollabClientServerConnectivityException("I/O Error: " + e.getMessage(), e);
      }
      else if (ExceptionUtils.indexOfType(e, DataModelCommunicationException.class) >= 0)
      {
        // check to see if its a ccollab server
        String nonce = null;

        try
        {
          Properties checkProps = new Properties();
          InputStream checkStream = new URL(url, "check.properties").openStream();
          try
          {
            checkProps.load(checkStream);
            nonce = checkProps.getProperty("nonce");
          }
          finally
          {
            checkStream.close();
          }
        }
        catch (Throwable t)
        {
        }
        // Only an exact match of this value means the server is the expected one; then the
        // original communication error is reported.
        if ("e28062d01e4c2707f6433397985b19bf".equals(nonce))
        {
          throw new CollabClientServerConnectivityException(e.getMessage(), e);
        }
        else
        {
          // not a ccollab server
          log.debug("url '" + url.toExternalForm() + "' does not appear to be a ccollab server", e);
          throw new CollabClientServerUrlConnectionException(url.toExternalForm(), "Does not appear to be a running " + Product.current.getProductName() + " Server");
        }
      }
      else
      {
        // generic throwable
        throw new CollabClientServerConnectivityException("Unexpected Error: " + e.getMessage(), e);
      }
    }
  }

  private static void setSupportedScms()
  {
    IFeatures features = Product.getFeatures();
    List<IScmSystem> toDisable = new ArrayList<IScmSystem>();
    // SCMs to disable are collected first, so none is disabled while ScmUtils.SCMS is still being
    // iterated. Any SCM whose token is not licensed by the server is disabled.
    for (IScmSystem scmSystem : ScmUtils.SCMS)
    {
      if (!features.getSupportedScmTokens().contains(scmSystem.getToken()))
      {
        toDisable.add(scmSystem);
      }
    }
    for (IScmSystem scmSystem : toDisable)
    {
      ScmUtils.disableScmSystem(scmSystem);
    }
  }

  /**
   * This is probably the main entry point from the different clients for
   * logging into a server. If a {@link User} cannot be logged in, an
   * exception is thrown describing why.
   *
   * @param options the {@link IGlobalOptions} specifying the details
   */
  public static User login(IGlobalOptions options, IUserConfirmation client)
    throws CollabClientServerUrlConnectionException, CollabClientIncompatibleVersionException,
    CollabClientServerConnectivityException, CollabClientUserDoesNotExistException,
    CollabClientLoginCredentialsInvalidException
  {
    Engine engine = establishEngineConnection(options.getUrl(), options.getUser(), options.getPassword(),
      options.getServerProxyHost(), options.getServerProxyPort(), client);
    User user = null;
    try
    {
      // this test also authenticates the user's credentials
      user = authenticateUser(engine, options.getUrl(), options.getUser());
      return user;
    }
    finally
    {
      // The engine is closed only when authentication failed. On success the caller takes over the
      // open engine through the returned user.
      if (user == null && engine != null)
      {
        engine.close(false);
      }
    }
  }

  private static String resolveProxyHost(URL url, String serverProxyHost)
  {
    String result = serverProxyHost;
    // An explicit value wins. Otherwise the JVM property "<protocol>.proxyHost" is used, e.g.
    // "https.proxyHost" for an https URL. A missing property gives "" rather than null.
    if (StringUtils.isBlank(serverProxyHost))
    {
      String protocol = url.getProtocol();
      String proxyHostProperty = protocol + ".proxyHost";
      result = StringUtils.defaultString(System.getProperty(proxyHostProperty), "");
      if (log.isDebugEnabled() && StringUtils.isNotBlank(result))
      {
        log.debug("Found proxy host '" + result + "' from system property '" + proxyHostProperty + "'.");
      }
    }
    return result;
  }

  private static String resolveProxyPort(URL url, String serverProxyPort)
  {
    String result = serverProxyPort;
    // Same rule as resolveProxyHost, using "<protocol>.proxyPort".
    if (StringUtils.isBlank(serverProxyPort))
    {
      String protocol = url.getProtocol();
      String proxyPortProperty = protocol + ".proxyPort";
      result = StringUtils.defaultString(System.getProperty(proxyPortProperty), "");
      if (log.isDebugEnabled() && StringUtils.isNotBlank(result))
      {
        log.debug("Found proxy port '" + result + "' from system property '" + proxyPortProperty + "'.");
      }
    }
    return result;
  }


  private static URL getXmlRpcUrl(URL url)
  {
    try
    {
      return new URL(url.toExternalForm() + "/xmlrpc/secure");
    }
    catch (MalformedURLException mue)
    {
      throw new RuntimeException("Internal error - could not build URL", mue);
    }
  }

  /**
   * Load a {@link User} from the specified {@link Engine}, authenticating their credentials as well.
   *
   * @param engine the {@link Engine} to load the {@link User} from
   * @param url    the {@link URL} of the Collab instance being connected to
   * @param login  the query for the appropriate {@link User} row
   * @return the {@link User}
   * @throws CollabClientUserDoesNotExistException if the {@link User} is not found
   * @throws CollabClientLoginCredentialsInvalidException if the user's credentials fail validation
   */

  public static User authenticateUser(Engine engine, URL url, String login)
    throws CollabClientUserDoesNotExistException, CollabClientLoginCredentialsInvalidException
  {
    log.debug("Loading user: " + login);
    try
    {
      User user = engine.userByLogin(login);
      if (user != null)
      {
        return user;
      }
      else
      {
        throw new CollabClientUserDoesNotExistException(login);
      }
    }
    catch (DataModelException dme)
    {
      Throwable cause = dme.getCause();
      if (cause instanceof XmlRpcException)
      {
        XmlRpcException xre = (XmlRpcException) cause;
        // Only this exact server message is reported as invalid credentials. Every other
        // DataModelException is rethrown unchanged; it is not declared, so it is unchecked.
        if ("Not authorized".equals(xre.getMessage()))
        {
          throw new CollabClientLoginCredentialsInvalidException(login);
        }
        else
        {
          throw dme;
        }
      }
      else
      {
        throw dme;
      }
    }
  }

  static final String MESSAGE_PROMPT_USERNAME = "Please enter your username: ";
  static final String MESSAGE_PROMPT_PASSWORD = "Please enter your password: ";
  /**
   * Built once when the class initialises, from the product name current at that time.
   */
  static final String MESSAGE_PROMPT_COLLAB_URL = "Please enter the URL to the " + Product.current.getProductName() + " Server";

  static boolean isHostInNonProxyList(String host, String nonProxyHosts)
  {
    if ((nonProxyHosts == null) || (host == null))
    {
      return false;
    }

    // Entries are split on '|' and '"', so surrounding quotes are dropped. StringTokenizer skips
    // empty tokens, so "a||b" tests only "a" and "b". Matching ignores case.
    StringTokenizer tokenizer = new StringTokenizer(nonProxyHosts, "|\"");
    while (tokenizer.hasMoreTokens())
    {
      String pattern = tokenizer.nextToken();
      if (log.isDebugEnabled())
      {
        log.debug("Trying to match '" + host + "' against pattern '" + pattern + "'");
      }

      if (match(pattern, host, false))
      {
        return true;
      }
    }

    return false;

  }

  /**
   * Matches a string against a pattern. The pattern may contain the special
   * character '*' which means zero or more characters.
   *
   * @param pattern the (non-null) pattern to match against
   * @param str     the (non-null) string that must be matched against the pattern
   * @return <code>true</code> when the string matches against the pattern,
   *         <code>false</code> otherwise.
   */
  private static boolean match(String pattern, String str, boolean isCaseSensitive)
  {
    // A pattern is compared in four stages: literal prefix up to the first '*', literal suffix
    // after the last '*', then each segment between stars, searched left to right in what remains.
    // Example: "*.corp" against "build.corp": the suffix ".corp" consumes 5 characters and the
    // leading '*' absorbs "build".
    char[] patArr = pattern.toCharArray();
    char[] strArr = str.toCharArray();
    int patIdxStart = 0;
    int patIdxEnd = patArr.length - 1;
    int strIdxStart = 0;
    int strIdxEnd = strArr.length - 1;
    char ch;

    boolean containsStar = false;
    for (int i = 0; i < patArr.length; i++)
    {
      if (patArr[i] == '*')
      {
        containsStar = true;
        break;
      }
    }

    // An empty str has strIdxEnd -1. Without a star it matches only an equally empty pattern; with
    // stars it matches only a pattern made entirely of '*'.
    if (!containsStar)
    {
      // No '*'s, so we make a shortcut
      if (patIdxEnd != strIdxEnd)
      {
        return false; // Pattern and string do not have the same size
      }
      for (int i = 0; i <= patIdxEnd; i++)
      {
        ch = patArr[i];
        if (isCaseSensitive && ch != strArr[i])
        {
          return false; // Character mismatch
        }
        if (!isCaseSensitive && Character.toUpperCase(ch) != Character.toUpperCase(strArr[i]))
        {
          return false; // Character mismatch
        }
      }
      return true; // String matches against pattern
    }

    // Reached only when the pattern contains a star, so a single-character pattern here is exactly
    // "*".
    if (patIdxEnd == 0)
    {
      return true; // Pattern contains only '*', which matches anything
    }

    // Process characters before first star
    while ((ch = patArr[patIdxStart]) != '*' && strIdxStart <= strIdxEnd)
    {
      if (isCaseSensitive && ch != strArr[strIdxStart])
      {
        return false; // Character mismatch
      }
      if (!isCaseSensitive && Character.toUpperCase(ch) != Character.toUpperCase(strArr[strIdxStart]))
      {
        return false; // Character mismatch
      }
      patIdxStart++;
      strIdxStart++;
    }

    if (strIdxStart > strIdxEnd)
    {
      // All characters in the string are used. Check if only '*'s are
      // left in the pattern. If so, we succeeded. Otherwise failure.
      for (int i = patIdxStart; i <= patIdxEnd; i++)
      {
        if (patArr[i] != '*')
        {
          return false;
        }
      }
      return true;
    }

    // Process characters after last star
    while ((ch = patArr[patIdxEnd]) != '*' && strIdxStart <= strIdxEnd)
    {
      if (isCaseSensitive && ch != strArr[strIdxEnd])
      {
        return false; // Character mismatch
      }
      if (!isCaseSensitive && Character.toUpperCase(ch) != Character.toUpperCase(strArr[strIdxEnd]))
      {
        return false; // Character mismatch
      }
      patIdxEnd--;
      strIdxEnd--;
    }

    if (strIdxStart > strIdxEnd)
    {
      // All characters in the string are used. Check if only '*'s are
      // left in the pattern. If so, we succeeded. Otherwise failure.
      for (int i = patIdxStart; i <= patIdxEnd; i++)
      {
        if (patArr[i] != '*')
        {
          return false;
        }
      }
      return true;
    }

    // process pattern between stars. padIdxStart and patIdxEnd point
    // always to a '*'.
    while (patIdxStart != patIdxEnd && strIdxStart <= strIdxEnd)
    {
      int patIdxTmp = -1;
      for (int i = patIdxStart + 1; i <= patIdxEnd; i++)
      {
        if (patArr[i] == '*')
        {
          patIdxTmp = i;
          break;
        }
      }
      // Runs of stars act as one; "a**b" behaves like "a*b".
      if (patIdxTmp == patIdxStart + 1)
      {
        // Two stars next to each other, skip the first one.
        patIdxStart++;
        continue;
      }
      // Find the pattern between padIdxStart & padIdxTmp in str between
      // strIdxStart & strIdxEnd
      int patLength = (patIdxTmp - patIdxStart - 1);
      int strLength = (strIdxEnd - strIdxStart + 1);
      int foundIdx = -1;
      strLoop:
      for (int i = 0; i <= strLength - patLength; i++)
      {
        for (int j = 0; j < patLength; j++)
        {
          ch = patArr[patIdxStart + j + 1];
          if (isCaseSensitive && ch != strArr[strIdxStart + i + j])
          {
            continue strLoop;
          }
          if (!isCaseSensitive && Character.toUpperCase(ch) != Character.toUpperCase(strArr[strIdxStart + i + j]))
          {
            continue strLoop;
          }
        }

        foundIdx = strIdxStart + i;
        break;
      }

      if (foundIdx == -1)
      {
        return false;
      }

      // Taking the leftmost occurrence is enough because only '*' wildcards exist; any later match
      // would leave fewer characters for the segments that follow.
      patIdxStart = patIdxTmp;
      strIdxStart = foundIdx + patLength;
    }

    // All characters in the string are used. Check if only '*'s are left
    // in the pattern. If so, we succeeded. Otherwise failure.
    for (int i = patIdxStart; i <= patIdxEnd; i++)
    {
      if (patArr[i] != '*')
      {
        return false;
      }
    }
    return true;
  }

  private static final Log log = LogFactory.getLog(LoginUtils.class);
}
