package com.torvevia.webutil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * This class contains common functionality for platform web filters
 * <br> - It sets the request character encoding to UTF-8
 * <br> - It ensures the filter is not processed for URLs (like images).
 */
public class PlatformFilterBase
    implements Filter{
    
    /**
     * This holds strings taken from init parameter values. It is filled by init and set to null by
     * destroy.
     */
    private Set excludedURLs;
    private static final String EXCLUDE_URL_PARAM_PREFIX = "excludeUrl";
    
    public void doFilter( final ServletRequest request, final ServletResponse response, final FilterChain chain )
            throws IOException, ServletException {

        // Setting the character encoding only takes effect before the request parameters or body
        // are first read.
        request.setCharacterEncoding( "UTF-8" );
        
    }
    
    public void destroy() {
        // init builds a new set, so the filter can be initialised again after this.
        excludedURLs = null;
    }

    public void init( final FilterConfig config ) throws ServletException {
        excludedURLs = new HashSet();
        Enumeration e = config.getInitParameterNames();
        while( e.hasMoreElements() ) {
            String paramName = e.nextElement().toString();
            // Matching is by prefix, so "excludeUrl", "excludeUrl2" and "excludeUrlImages" all
            // count. Equal values collapse in the set.
            if( paramName.startsWith( EXCLUDE_URL_PARAM_PREFIX ) ) {
                excludedURLs.add( config.getInitParameter( paramName ) );
            }
        }
    }
    
    
    /**
     * isExcludedUrl
     * 
     * @param request The request to be examined
     * @return True, if the requested URL should be excluded from session timeout, false otherwise
     */
    protected boolean isExcludedUrl( final ServletRequest request ) {
        boolean urlExcluded = false;
        // The request must be an HttpServletRequest, and init must have run first.
        String requestUri = ((HttpServletRequest) request).getRequestURI();
        if (requestUri != null) {
            Iterator i = excludedURLs.iterator();
            while (i.hasNext()) {
                String url = i.next().toString();
                // This is a substring match anywhere in the URI, so "/images/" excludes
                // "/app/images/a.gif". The first match is enough.
                if( requestUri.indexOf( url ) != -1 ) {
                    urlExcluded = true;
                    break;
                }
            }
        }
        return urlExcluded;
    }
    /**
     *  
     * @return The excluded urls as a Set
     */
    public Set getExcludedURLs() {
        // This returns the live set, so changes made by callers affect isExcludedUrl.
        return excludedURLs; }

}
