/*
 * Adds a Cache-Control header chosen by the request's service parameter, then passes the request
 * on unchanged. The skinning service gets a max-age taken from maxAge, the timeout and error
 * services get no-cache, and any other value, or none, gets no header. maxAge starts at the
 * platform default in the constructor, and init may replace it from configuration before requests
 * are filtered.
 */
package com.torvevia.webutil.caching;

import com.torvevia.webutil.PlatformConstants;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet Filter implementation for adding Cache-Control headers according to
 * the requested service.
 * 
 */
public class ApplicationServiceCacheControlFilter implements Filter {

    /**
     * The maxAge.
     */
    private int maxAge;

    /**
     * Constructor. Select a default cache time of one hour
     */
    public ApplicationServiceCacheControlFilter() {

        /* default to one hour */
        maxAge = PlatformConstants.CACHE_CONTROL_MAX_AGE;

    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {
        // NOOP
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
     *      javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {

        // The encoding must be set before getParameter reads the body, since the servlet API
        // ignores it once parameters have been parsed.
        servletRequest.setCharacterEncoding("UTF-8");

        /*
         * get the requested service from the request parameters
         */
        String service = servletRequest.getParameter("service");

        if ((null != service) && (!"".equals(service))) {
            if ("skinning".equals(service)) {

                HttpServletResponse hsr = (HttpServletResponse) servletResponse;
                // maxAge is in seconds, so maxAge 3600 gives max-age=3600; addHeader appends, so
                // any Cache-Control header set earlier stays alongside this one.
                hsr.addHeader("Cache-Control", new StringBuffer().append("max-age=").append(this.maxAge).toString());
            } else if ("timeout".equals(service) || "error".equals(service)) {
                HttpServletResponse hsr = (HttpServletResponse) servletResponse;
                // Timeout and error pages must be revalidated with the server before any cached
                // copy is reused.
                hsr.addHeader("Cache-Control", "no-cache");
            }
        }

        // Headers are added before the chain runs, while the response is not yet committed.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(final FilterConfig filterConfig) throws ServletException {
        // A missing maxAge parameter keeps the constructor default.
        String ageValue = filterConfig.getInitParameter("maxAge");
        if (null != ageValue) {
            try {
                // The parsed value is used without a range check, so 0 gives max-age=0 and a
                // negative number is written as is.
                maxAge = Integer.parseInt(ageValue);
            } catch (NumberFormatException nfe) {
                // A non-numeric value such as 1h falls back to the platform default.
                maxAge = PlatformConstants.CACHE_CONTROL_MAX_AGE;
            }
        }

    }

}
