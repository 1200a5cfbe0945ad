/*
 * Fetches server pages over one HttpClient and logs in with form authentication when a response
 * shows the user is not logged in or a new session was started. Every constructor builds an
 * HttpClientConfig, adds the optional login ticket header and then creates the client from that
 * config. executeGet does the request and login work. The public getters return its body as a
 * stream, as bytes, or as a string with any UTF-8 byte order mark removed.
 */
package com.welvitro.ccollab.client;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.util.URIUtils;
import com.welvitro.util.UnicodeUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a client's HTTP session with Code Collaborator Server. It takes care
 * of sending proper login and password data so that client can request any CC page
 * xml-formatted.
 */
public class CollabServerSession {

   private static final Log LOG =
           LogFactory.getLog(CollabServerSession.class);

   /**
    * Matches a Set-Cookie value for a newly issued session: "JSESSIONID=" followed by 32 uppercase
    * hex digits, then "; Path=/" and anything after it; lowercase hex would not match.
    */
   private static final Pattern START_SESSION_COOKIE = Pattern.compile("JSESSIONID=[0-9A-F]{32}; " +
           "Path=/.*");

   private URL collabServer;
   private String user;
   private String password;

   private HttpClient client;
   /**
    * Incremented once for each login POST made by executeGet and never reset.
    */
   int loginCount = 0;

   private CollabServerSession(HttpClientConfig config) {
      collabServer = config.getUrl();
      user = config.getUsername();
      password = config.getPassword();

      addLoginTicketHeader(config);

      client = HttpClientFactory.getHttpClient(config);
   }

   private void addLoginTicketHeader(HttpClientConfig config) {
      // The header is added only when a non-blank ticket id is configured.
      String loginTicketId = ConfigUtils.getLoginTicketId();
      if (StringUtils.isNotBlank(loginTicketId)) {
         config.addHeader("WWW-authenticate CodeCollabTicket", loginTicketId);
      }
   }

   public CollabServerSession(IGlobalOptions options, ICollabClientInterface clientInterface) {
      this(new HttpClientConfig(options).setClientInterface(clientInterface));
   }

   public CollabServerSession(URL collabServer, String user, String password) {
      this(new HttpClientConfig()
              .setUrl(collabServer)
              .setUsername(user)
              .setPassword(password));
      // This check runs after the delegated constructor has already built the client. A URL whose
      // protocol is neither http nor https makes Validate throw IllegalArgumentException.
      Validate.isTrue("http".equalsIgnoreCase(collabServer.getProtocol())
              || "https".equalsIgnoreCase(collabServer.getProtocol()));
   }

   private GetMethod executeGet(String relPath) throws IOException, HttpClientResponseException {
      String pageURL = URIUtils.appendUrl(collabServer, relPath).toExternalForm();
      GetMethod get = new GetMethod(pageURL);
      client.executeMethod(get);

      boolean startSession = isStartSession(get);
      // A login happens when the server sends the not-logged-in header or starts a fresh session.
      // In the header-only case the GET is sent again first; in both cases the credentials are
      // then posted and the page is fetched a third time.
      if (get.getResponseHeader("X-Smart-Bear-Not-Logged-In") != null || startSession) {
         if (!startSession) {
            get = new GetMethod(pageURL);
            client.executeMethod(get);
         }

         PostMethod login = new PostMethod(URIUtils.appendUrl(collabServer, "/j_security_check").toExternalForm());
         login.addParameter("j_username", user);
         login.addParameter("j_password", password);
         login.setRequestHeader("Referrer", pageURL);

         client.executeMethod(login);
         loginCount++;

         if (LOG.isDebugEnabled()) {
            LOG.debug("login response: " + login.getStatusLine().toString());
            for (Header h : login.getResponseHeaders())
               LOG.debug("headers: " + h.getName() + " : " + h.getValue());
         }

         get = new GetMethod(pageURL);
         client.executeMethod(get);
      }

      // Any status of 300 or more, redirects included, becomes an exception, so a 302 after login
      // fails the call.
      if (get.getStatusCode() >= 300) {
         throw HttpClientResponseException.create(get);
      }

      if (LOG.isDebugEnabled()) {
         LOG.debug("-- Requested page:\n" + get.getResponseBodyAsString() + "\n--\n");
      }

      return get;
   }

   private boolean isStartSession(HttpMethod method) {
      // Returns true if any Set-Cookie header matches; a null header value is treated as empty and
      // never matches.
      for (Header setCookie : method.getResponseHeaders("Set-Cookie")) {
         if (START_SESSION_COOKIE.matcher(StringUtils.defaultString(setCookie.getValue())).matches()) {
            return true;
         }
      }
      return false;
   }

   /**
    * The returned stream belongs to the executed method; the caller reads it.
    */
   public InputStream getPageAsStream(String relPath) throws IOException, HttpClientResponseException {
      return executeGet(relPath).getResponseBodyAsStream();
   }

   public String getPageAsString(String relPath) throws IOException {
      GetMethod get = executeGet(relPath);
      // Bodies in any other charset are decoded by the library with no byte order mark check.
      if (!"UTF-8".equals(get.getResponseCharSet())) {
         return get.getResponseBodyAsString();
      }
      // skip a leading UTF-8 byte order mark, if present
      int bomLength = UnicodeUtils.getBomUtf8().length;
      // The buffer is exactly the length of the byte order mark, so mark and reset can rewind over
      // the bytes just read.
      BufferedInputStream stream = new BufferedInputStream(get.getResponseBodyAsStream(), bomLength);
      stream.mark(bomLength);
      byte[] possibleBom = new byte[bomLength];
      stream.read(possibleBom);
      // If the leading bytes are not the byte order mark, reset puts them back so no content is
      // lost.
      if (!Arrays.equals(UnicodeUtils.getBomUtf8(),possibleBom)) {
         stream.reset();
      }
      return IOUtils.toString(stream, "UTF-8");
   }

   public byte[] getPageAsBytes(String relPath) throws IOException {
      // The whole body is read into memory.
      return IOUtils.toByteArray(getPageAsStream(relPath));
   }

}
