/*
 * Servlet filter that sets caching headers on each HTTP response before passing the request down
 * the chain. A URI containing ".nocache." gets headers that make the response stale at once and
 * force revalidation. Every other URI may be cached for the number of seconds read from the
 * "timeout" init parameter.
 */
package com.welvitro.ccollab;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Filter to choose between no-cache and specific cache timeout policies, and set HTTP header accordingly.
 */
public class CacheHeaderFilter implements Filter {
    /**
     * Set once in init. A missing or non-numeric "timeout" parameter makes init throw
     * NumberFormatException.
     */
    private int timeoutSeconds;

    public void init(FilterConfig filterConfig) throws ServletException {
        timeoutSeconds = Integer.parseInt(filterConfig.getInitParameter("timeout"));
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {
        // Non-HTTP responses get no headers but are still passed down the chain.
        if (response instanceof HttpServletResponse) {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            if (request instanceof HttpServletRequest
                    && StringUtils.containsIgnoreCase(((HttpServletRequest) request).getRequestURI(), ".nocache.")) {
                httpResponse.setHeader("Cache-Control", "public, max-age=0, must-revalidate");
                // An Expires equal to the current time makes the response stale immediately.
                httpResponse.setDateHeader("Expires", System.currentTimeMillis());
            } else {
                httpResponse.setHeader("Cache-Control", "max-age=" + timeoutSeconds);
                // The 1000L makes the product a long so a large timeout cannot overflow int; for
                // example, 3600 puts Expires one hour ahead.
                httpResponse.setDateHeader("Expires", System.currentTimeMillis() + timeoutSeconds * 1000L);
                httpResponse.setHeader("Pragma", "public");
            }
        }
        filterChain.doFilter(request, response);
    }

    public void destroy() {
    }
}
