/*
 * Fetches pages from the server over HTTP, logging in through a form on demand. executeGet
 * requests a page. When the reply shows no login or a fresh session cookie, it posts the stored
 * credentials to /j_security_check and requests the page again. The getPageAs methods all go
 * through executeGet. The session keeps one HttpClient, and with it its cookies, across calls. It
 * counts login attempts in loginCount and keeps a sticky invalidRequest flag until
 * resetInvalidRequest clears it.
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

public class CollabServerSession
{
    private static final Log LOG = LogFactory.getLog(CollabServerSession.class);
	/**
	 * The whole Set-Cookie value must match: JSESSIONID, exactly 32 uppercase hex digits, then ";
	 * Path=/" followed by anything, such as "app; HttpOnly".
	 */
	private static final Pattern START_SESSION_COOKIE = Pattern.compile("JSESSIONID=[0-9A-F]{32}; Path=/.*");

    private URL collabServer;
	private String user;
	private String password;
    private HttpClient client;

	/**
	 * Set by executeGet when a reply is plain text, and cleared only by resetInvalidRequest.
	 */
	private boolean invalidRequest = false;
	int loginCount = 0;

    private CollabServerSession(HttpClientConfig config)
    {
        this.collabServer = config.getUrl();
        this.user = config.getUsername();
        this.password = config.getPassword();

        // The ticket header is added to config before the client is built from that config.
        addLoginTicketHeader(config);

        this.client = HttpClientFactory.getHttpClient(config);
    }

    private void addLoginTicketHeader(HttpClientConfig config)
    {
        String loginTicketId = ConfigUtils.getLoginTicketId();
        if(StringUtils.isNotBlank(loginTicketId))
            config.addHeader("WWW-authenticate-CodeCollabTicket", loginTicketId);
    }

    public CollabServerSession(IGlobalOptions options, ICollabClientInterface clientInterface)
    {
        this(new HttpClientConfig(options).setClientInterface(clientInterface));
    }

	public CollabServerSession(URL collabServer, String user, String password)
	{
        // The protocol check runs only after the delegating constructor, because this(...) must
        // come first. A non-http URL, https included, makes Validate throw
        // IllegalArgumentException.
        this(new HttpClientConfig()
                .setUrl(collabServer)
                .setUsername(user)
                .setPassword(password)
        );
        // Make sure the server is using HTTP (not HTTPS)
        Validate.isTrue("http".equalsIgnoreCase(collabServer.getProtocol()));
    }

    private GetMethod executeGet( String relPath ) throws IOException, HttpClientResponseException
    {
        String pageURL = URIUtils.appendUrl( collabServer, relPath ).toExternalForm();
        GetMethod get = new GetMethod(pageURL);

        client.executeMethod(get);

        Header header = get.getResponseHeader("Content-Type");
        // Only a bare text/plain value matches; "text/plain; charset=UTF-8" does not set the flag.
        if (header != null && "text/plain".equalsIgnoreCase(header.getValue()))
            invalidRequest = true;

        boolean startSession = isStartSession(get);

        // Login runs at most once per call. If the page fetched again is still refused, only the
        // status check below reacts.
        if (get.getResponseHeader("X-Smart-Bear-Not-Logged-In") != null || startSession)
        {
            get.releaseConnection();
            // When the trigger was the not-logged-in header rather than a new session cookie, the
            // page is requested once more before logging in.
            if (!startSession)
            {
                get = new GetMethod(pageURL);
                client.executeMethod(get);
                get.releaseConnection();
            }

            PostMethod login = new PostMethod( URIUtils.appendUrl( collabServer, "/j_security_check" ).toExternalForm() );
            login.addParameter("j_username", user);
            login.addParameter("j_password", password);
            login.setRequestHeader("Referer", pageURL);
            client.executeMethod(login);

            // This counts attempts, not successes, because the login status is never checked.
            loginCount++;

            if (LOG.isDebugEnabled())
            {
                LOG.debug("login response: " + login.getStatusLine().toString());
                for(Header h : login.getResponseHeaders())
                {
                    // session cookies are credentials, keep them out of the log
                    if ("Set-Cookie".equalsIgnoreCase(h.getName()))
                        LOG.debug("headers: " + h.getName() + " : <hidden>");
                    else
                        LOG.debug("headers: " + h.getName() + " : " + h.getValue());
                }
            }
            login.releaseConnection();

            get = new GetMethod(pageURL);
            client.executeMethod(get);
        }

        // Any status of 300 or more, redirects included, becomes an exception.
        if (get.getStatusCode() >= 300) {
            throw HttpClientResponseException.create(get);
        }

        if( LOG.isDebugEnabled() )
            LOG.debug("-- Requested page:\n" + get.getResponseBodyAsString() + "\n--\n");
        return get;
    }

    private boolean isStartSession(HttpMethod method)
    {
        for (Header setCookie : method.getResponseHeaders("Set-Cookie"))
        {
            if (START_SESSION_COOKIE.matcher(StringUtils.defaultString(setCookie.getValue())).matches())
                return true;
        }
        return false;
    }

    public InputStream getPageAsStream( String relPath ) throws IOException, HttpClientResponseException
    {
        return executeGet( relPath ).getResponseBodyAsStream();
    }

	public boolean isInvalidRequest()
	{
		return invalidRequest;
	}

	public void resetInvalidRequest()
	{
		invalidRequest = false;
	}

    public String getPageAsString( String relPath ) throws IOException
    {
        GetMethod get = executeGet(relPath);
        // Only the exact charset name UTF-8 takes the BOM-stripping path; HttpClient decodes other
        // charsets itself.
        if (!"UTF-8".equals(get.getResponseCharSet()))
        {
            return get.getResponseBodyAsString();
        }
        else
        {
            int bomLength = UnicodeUtils.getBomUtf8().length;

            // The buffer is sized to the BOM, so mark and reset stay valid after that many bytes
            // are read.
            BufferedInputStream stream = new BufferedInputStream(get.getResponseBodyAsStream(), bomLength);

            // Read first bytes to determine if UTF-8 BOM is present
            stream.mark(bomLength);
            byte[] possibleBom = new byte[bomLength];
            stream.read(possibleBom);

            // A body that starts with the UTF-8 BOM is read on from just past it. Any other start
            // is rewound and read whole, so no real character is lost.
            if (!Arrays.equals(UnicodeUtils.getBomUtf8(), possibleBom))
            {
                // UTF-8 BOM not present, so reset read pointer to start
                stream.reset();
            }

            return IOUtils.toString(stream, "UTF-8");
        }
    }

    public byte[] getPageAsBytes( String relPath )
        throws IOException
    {
        // Reads the whole response body into memory.
        return IOUtils.toByteArray(getPageAsStream(relPath));
    }
}
