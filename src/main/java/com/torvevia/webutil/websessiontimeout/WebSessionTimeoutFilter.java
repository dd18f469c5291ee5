/*
 * Guards requests for configured app kinds. A request whose appKind parameter is listed and which
 * names a service URL must either carry a non-empty cafWebSesInit parameter, which marks the HTTP
 * session as initialized for that app kind, or find that mark already in the session. Otherwise
 * the filter reports a timeout error through ActionHelper, sends the user to the context path plus
 * the service URL, and stops the chain. Requests whose URI contains an excluded fragment skip the
 * check. init must run before doFilter, because it builds the two sets that doFilter reads.
 */
package com.torvevia.webutil.websessiontimeout;

import com.torvevia.webutil.clientaction.ActionHelper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * WebSessionTimeoutFilter checks, for requests of the configured app kinds, that the
 * web session has been initialized. If it has not, this filter reports a timeout error
 * and sends the user to the application's service URL.
 */
public class WebSessionTimeoutFilter implements Filter
{  
    /**
     * Request attribute name; once it is set on a request, any later pass of that same request
     * through this filter skips the whole check.
     */
    private static final String SKIP_REQUEST = "webSesFilterSkipReq";
     
    /**
     * URI fragments exempt from the check, filled in init from every init parameter whose name
     * starts with excludeUrl.
     */
    private Set excludedURLs;
    private Set appKinds;

    /**
     * Filter Interface - destroy method
     */

    public void destroy() 
    {
        excludedURLs = null;
        appKinds = null;
    }

    /**
     * @param request ServletRequest
     * @param response ServletResponse
     * @param FilterChain filterChain     
     * @exception IOException 
     * @exception ServletException
     */    
    public void doFilter ( ServletRequest request, ServletResponse response, FilterChain filterChain ) throws IOException, ServletException 
    {
        // Must come before any getParameter call so that parameters are decoded as UTF-8.
        request.setCharacterEncoding( "utf-8" );
        String appKind = request.getParameter( "appKind" );
        String appServiceUrl = request.getParameter( "service" );
        
        // Only requests of a configured app kind that carry a service URL are checked
        if
        ( 
            request.getAttribute( SKIP_REQUEST ) == null
            && appKind != null
            && !"".equals( appKind )
            && appKinds.contains( appKind )
            && appServiceUrl != null
            && !"".equals( appServiceUrl )
        )
        {
            boolean urlExcluded = false;
            String requestUri = ((HttpServletRequest)request).getRequestURI();
            Iterator i = excludedURLs.iterator();
            while( i.hasNext() )
            {
                String url = i.next().toString();
                // Plain substring match, so an entry "/login" exempts both "/app/login.do" and
                // "/app/loginHelp.do".
                if( requestUri.indexOf( url ) != -1 )
                {
                    urlExcluded = true;
                    break;
                }
            }
            
            if( !urlExcluded )
            {
                String webSesTimeoutParam = request.getParameter( "cafWebSesInit" );
                // A non-empty parameter initializes the mark. The key is prefixed with the app
                // kind, so each kind is tracked separately in one session.
                if( webSesTimeoutParam != null && !"".equals( webSesTimeoutParam ) )
                {
                    // Initialize the session
                    ( (HttpServletRequest)request).getSession().setAttribute( appKind + "cafWebSesInit", "cafWebSesInit" );
                }
                else
                {
                    HttpSession session = ((HttpServletRequest)request).getSession();
                    // For appKind "report" the key looked up is "reportcafWebSesInit".
                    if( session.getAttribute( appKind + "cafWebSesInit" ) == null )
                    {
                        String contextPath = ActionHelper.getContextPath( (HttpServletRequest)request, "/" );
                        // A trailing slash is dropped before the service URL is appended, so
                        // "/app/" becomes "/app", while a bare "/" stays because its length is 1.
                        if( contextPath.endsWith( "/" ) && contextPath.length() > 1 )
                            contextPath = contextPath.substring( 0, contextPath.length() - 1 );
                     
                        // check session and redirect to error page
                        ActionHelper.handleException
                        ( 
                            new RuntimeException( 
                                ResourceBundle.getBundle( "com.torvevia.webutil.shared.WebUtilResources" )
                            .getString( "error.timeout" )), 
                            (HttpServletRequest)request, 
                            (HttpServletResponse)response, 
                            contextPath + appServiceUrl
                        );
                        // The error response has already been produced, so the chain is not
                        // continued.
                        return;
                    }
                }
            }
            else
            {
                request.setAttribute( SKIP_REQUEST, "true" );
            }
        }

        filterChain.doFilter ( request, response );
    }
    
    /**
     * Filter Interface - intialization method
     *
     * @param FilerConfig
     * @exception ServletException
     */
    
    public void init ( FilterConfig config ) throws ServletException
    {
        // Both sets are rebuilt on each init call, so no values carry over from an earlier
        // configuration.
        excludedURLs = new HashSet();
        appKinds = new HashSet();
        Enumeration e = config.getInitParameterNames();
        while( e.hasMoreElements() )
        {
            String paramName = e.nextElement().toString();
            if( paramName.startsWith( "excludeUrl" ) )
            {
                excludedURLs.add( config.getInitParameter( paramName ) );
            }
            else if( paramName.startsWith( "appKind" ) )
            {
                appKinds.add( config.getInitParameter( paramName ) );
            }
        }
    }
}
