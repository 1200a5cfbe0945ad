package com.welvitro.ccollab.webframework;

import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Used to provide page state for web server request/responses via GET/POST requests.
 *
 * We essentially keep a map of the URL/POST variables needed to reproduce the state
 * of a page after a web link/button is used (or form posted).
 *
 * Note that to maximize your page-goodness you'll want to use the getUrlTo* methods for
 * URLs you create.  If you don't, the state of your request won't get carried forward.
 */
public class PageState {
    /**
     * These stay null until setHttpContext is called.
     */
    private HttpServletRequest request = null;
    private HttpServletResponse response = null;
    private HttpSession session;
    /**
     * Keys have no pv_ prefix. Values may be null, because a null default is stored as is.
     */
    private HashMap<String, String> pageState = new HashMap<String, String>();

    public void setHttpContext(HttpServletRequest request, HttpServletResponse response, HttpSession session) {
        this.request = request;
        this.response = response;
        this.session = session;
    }

    /**
     * Returns the map of page state variables, keyed by their names without the pv_ prefix.
     */
    public final Map<String, String> getStateVariables() {
        // This returns the live map, so callers' changes alter the page state.
        return pageState;
    }

    /**
     * Register a page variable to be used when a response is generated.
     *
     * Page variables are used in multi-stage request/response patterns to remember
     * the previous state of the page when getResponse() was called.
     *
     * @param name         name of variable -- DO NOT INCLUDE pv_ in the names
     * @param defaultValue an value to use if the page vairable wasn't in the incoming request
     *                     or GET query string
     * @return the value of the request variable, or the defaultValue if not specified
     */
    protected final String registerPageState(String name, String defaultValue) {
        // The first registration wins: later calls return the stored value and ignore their
        // default. A stored null does not count, so the request is read again.
        String existingValue = getStateVariables().get(name);
        if (existingValue != null) {
            return existingValue;
        }

        String result = defaultValue;

        // pull the state variable out.

        String request = getRequest().getParameter(name); // name as passed from browser

        // The plain name wins over the pv_ name when both are present.
        if (request == null) {
            request = getRequest().getParameter("pv_" + name); // check for prefixed name we use too
        }

        if (request != null) {
            result = request;
        }

        // The result is stored even when it is null.
        getStateVariables().put(name, result);
        return result;
    }

    protected final int registerPageStateInteger(String name, int defaultValue) {
        String result = registerPageState(name, String.valueOf(defaultValue));
        // Null or non-numeric text gives the default, e.g. "abc" returns defaultValue. The stored
        // state keeps the raw text.
        return NumberUtils.toInt(result, defaultValue);
    }

    protected final void registerPageStateForm(Form form) {
        List inputs = form.getInputs(false);
        Iterator iter = inputs.iterator();

        while (iter.hasNext()) {
            IFormInput input = (IFormInput) iter.next();

            // Each input is registered under its own name, with the input's default as the
            // fallback.
            registerPageState(input.getName(), input.getDefaultValue());
        }
    }

    /**
     * Override the value of a state variable.  Because the arguments are a name/value pair
     * of unencoded string, you may use this for other variables as well.
     *
     * @param name  variable name, this will be prefixed with pv_ when the form is emitted
     * @param value value for the variable
     */
    protected final void overridePageState(String name, String value) {
        // This replaces any registered value, and later registerPageState calls return it.
        pageState.put(name, value);
    }


    protected final void overridePageStateInteger(String name, Integer value) {
        // The value must not be null, because unboxing a null Integer throws NullPointerException.
        overridePageState(name, Integer.toString(value));
    }

    /**
     * @return the active HttpServletRequest, or null if there isn't one because
     * the controller isn't configured to have one.
     */
    public final HttpServletRequest getRequest() {
        return request;
    }

    /**
     * @return the active HttpServletResponse, or null if there isn't one because
     * the controller isn't configured to have one.
     */
    public final HttpServletResponse getResponse() {
        return response;
    }

    /**
     * @return the active HttpSession, or null if there isn't one because
     * the controller isn't configured to have one.
     */
    public final HttpSession getHttpSession() {
        return session;
    }
}
