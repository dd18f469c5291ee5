package com.torvevia.webutil;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.webutil.clientaction.ActionHelper;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.exception.SDKServerException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * This filter will attempt to do a simple generic action (query the Enterprise InfoStore) with the user's session.  If this query fails,
 * it is taken as an indication that the user's session has expired or become otherwise invalid.  In this case, the timeout is handled
 * with a callback URL provided, so that when the user logs on, the
 * callback URL will take them back to the accessed resource.
 * </p>
 *<p>
 * This Filter also accepts a servlet context param for applications that might not pass an explicit callback param on the request.
 * For such requests, the "appservice.url.default" param specifies the entrypoint.
 * </p><p>
 * <b>Example web.xml fragment:</b>
 * <blockquote><pre>
 *   &lt;filter&gt;
 *     &lt;filter-name&gt;TimeoutCheckerFilter&lt;/filter-name&gt;
 *     &lt;filter-class&gt;
 *      com.torvevia.webutil.TimeoutCheckerFilter
 *     &lt;/filter-class&gt;
 *   &lt;/filter&gt;
 *   &lt;filter-mapping&gt;
 *     &lt;filter-name&gt;TimeoutCheckerFilter&lt;/filter-name&gt;
 *     &lt;url-pattern&gt;/*&lt;/url-pattern&gt;
 *   &lt;/filter-mapping&gt;
 *   &lt;context-param&gt;
 *     &lt;param-name&gt;appservice.url.default&lt;/param-name&gt;
 *     &lt;param-value&gt;/appservice/mainframe.jsp&lt;/param-value&gt;
 *   &lt;/context-param&gt;
 * </pre></blockquote>
 * </p>
 */
public class TimeoutCheckerFilter extends PlatformFilterBase
{

    /** a logger to log errors and information from the filter.
     */
    private static final ILogger LOG = LoggerManager.getLogger( TimeoutCheckerFilter.class );

    /** the default application service url, as set in the context.
     */
    private String contextAppServiceUrl;

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain )
        throws IOException, ServletException
    {
        super.doFilter( request, response, chain );
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        boolean enterpriseSessionOK;
        /**
         * Short-circuit handling if url excluded or a "/ure/" path.
         */
        if( isExcludedUrl( request ) || ( httpRequest.getPathInfo() != null &&
        		httpRequest.getPathInfo().startsWith( "/ure/" ) ) )
        {
            chain.doFilter( request, response );
            return;
        }
        enterpriseSessionOK = false;
        try
        {
            // A null session or service raises a runtime exception that the last catch logs, so it
            // counts as a failed session rather than escaping the filter.
            IEnterpriseSession enterpriseSession = ActionHelper.getEnterpriseSession( httpRequest );
            IInfoStore infoStore = (IInfoStore) enterpriseSession.getService( "", "InfoStore" );
            infoStore.query( "" );
        }
        catch( SDKServerException e )
        {
            // SDK Server exceptions indicate a failed query, which is ok -
            // we're just checking to make sure the session is still valid.
            enterpriseSessionOK = true;
        }
        catch( SDKException e )
        {
		//This is all other SDK Exception like SDK Runtime exception , SDK Server connection exception 
		//currently ignoring it, so the session is treated as failed.
        }
        catch( Exception e )
        {
            // general exceptions are logged; the session is treated as failed.
            LOG.warn( "Enterprise session failed", e );
        }
        if( enterpriseSessionOK )
        {
            // if we're ok, continue down the chain; all is well.
            chain.doFilter( request, response );
        }
        else
        {
            try
            {
                // enterprise session failed, redirect to log on and call back here afterward
                // construct a callback url to the CMC.
                String appServiceUrl = httpRequest.getParameter( "service" );
                // Falls back to the context param when "service" is absent or fails isServerPath,
                // so the log on callback stays a path on this server. If "appservice.url.default"
                // is not set either, appServiceUrl is null and the split below throws a
                // NullPointerException, which the IOException handler does not catch.
                if( null == appServiceUrl || !isServerPath( appServiceUrl ) ){
                	appServiceUrl = contextAppServiceUrl;
                }
                // it's a servlet, so we want the "/${appcontext}" part
                String appServiceContext = new StringBuffer( "/" ).append( appServiceUrl.split( "/", 3 )[1] ).toString();

                //get CMC servlet context
                String cmcAppContextPath = ActionHelper.getContextPath( httpRequest, appServiceContext );

                // and the "/actual/url/path/..."
                appServiceUrl = new StringBuffer( cmcAppContextPath ).
                    append( appServiceUrl.substring( appServiceUrl.indexOf( appServiceContext ) +
                                                            appServiceContext.length() ) ).toString();

                // The callback is rebuilt under the deployed context path. Example:
                // "/appservice/mainframe.jsp" split with limit 3 gives "", "appservice" and
                // "mainframe.jsp", so the context is "/appservice". The remainder "/mainframe.jsp"
                // is then appended to whatever ActionHelper.getContextPath returns for
                // "/appservice".
                ActionHelper.handleTimeout( httpRequest, (HttpServletResponse) response, appServiceUrl );

            }
            catch( IOException ioe )
            {
                //log and drop the original handler chain on the floor, we're losing the request if we get here
               LOG.warn( "Handle timeout failed", ioe );
            }
        }
    }

    public void init( FilterConfig filterConfig )
        throws ServletException
    {
        super.init( filterConfig );
        // Null when the context param is absent; it is read once here and shared by every request.
        contextAppServiceUrl = filterConfig.getServletContext().getInitParameter( "appservice.url.default" );
    }

    /**
     * Checks that the given url is a path on this server: it starts with a single "/" and
     * has no empty segment or backslash that a browser could read as another host.
     *
     * @param url the url to check
     *
     * @return true if the url is a path on this server
     */
    private static boolean isServerPath( String url )
    {
        // Examples: "/app/page.jsp" passes; "//host/page", "/a//b", "/\host" and "app/page.jsp"
        // all fail.
        return url.startsWith( "/" ) && url.indexOf( "//" ) == -1 && url.indexOf( '\\' ) == -1;
    }

}
