package com.torvevia.webutil.encoding;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Forces "text/html; charset=utf-8" on every response whose URI contains none of the excluded
 * fragments, and blocks later attempts to change it.
 */
public class ResponseUTF8EncodingFilter
	implements Filter
{
  // Constants
  private final static String EXCLUDED_URLS_INIT_PARAM = "excludeUrl";
  private final static String ENABLED_INIT_PARAM = "enabled";
  
  // Members
  private Set excludedURLs;
  private boolean enabled;
  
  /**
   * Releases the list of excluded URLs.
   */
	public void destroy()
    {
      excludedURLs = null;
    }

  /**
   * Wraps the response so that its content type is forced to UTF-8 HTML, unless the
   * requested URI matches one of the excluded URLs.
   */
	public void doFilter (ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException
    {
      // The final response is initially set to the servlet response
      //
      ServletResponse finalResponse = response;
      // When disabled, the original response is passed down the chain untouched.
      if (true == enabled)
      {
        // Check if the requested URI is not in the list of excluded URLs. If this is the
        // case, then proceed with the filter algorithm
        //            
        boolean excluded = false;
        String requestedURI = ((HttpServletRequest) request).getRequestURI();
        
        // The set is filled by init. A fragment matches anywhere in the URI, so "/img" also
        // excludes "/app/img/x".
        for (Iterator i = excludedURLs.iterator(); i.hasNext(); )
        {
          String excludedURL = i.next().toString();
          if (-1 != requestedURI.indexOf(excludedURL))
          {
            excluded = true;
            break;
          }
        }
        if (false == excluded)
        {
          // The servlet response is wrapped so it does nothing on setting the content type
          //
          finalResponse = new HttpServletResponseWrapper((HttpServletResponse) response)
          {
            // Calls are swallowed so that downstream code cannot replace the forced type.
            public void setContentType(String type)
            {
            };
          
            public void addHeader(java.lang.String name, java.lang.String value)
            {               
              // An explicit Content-Type header is dropped. Every other header is passed on, and
              // the UTF-8 type is then set again.
              if(!name.equals("Content-Type"))
              {
                ((HttpServletResponse) getResponse()).addHeader(name, value);
                ((HttpServletResponse) getResponse()).setContentType("text/html; charset=utf-8");
              }  
            }
              
            public void setHeader(java.lang.String name, java.lang.String value)
            {               
              if(!name.equals("Content-Type"))
              {     
                ((HttpServletResponse) getResponse()).setHeader(name, value);
                ((HttpServletResponse) getResponse()).setContentType("text/html; charset=utf-8");
              }
            }

            // setLocale can change the response charset, so the UTF-8 type is set again
            // afterwards.
            public void setLocale(Locale l)
            {
              ((HttpServletResponse) getResponse()).setLocale(l);
              ((HttpServletResponse) getResponse()).setContentType("text/html; charset=utf-8");
            }
          };
            
          // Force the content type at UTF-8
          //
          ((HttpServletResponseWrapper) finalResponse).getResponse()
          .setContentType("text/html; charset=utf-8");
        }
      }
      // Always continues the chain, with either the wrapper or the original response.
      chain.doFilter(request,finalResponse);  
    }

  /**
   * Initializes the filter from its init parameters.
   */
	public void init(FilterConfig config)
    throws ServletException
    {
      // Get all the configuration parameters
      // Two kinds of parameters can be defined:
      //   - excludeUrl...: every parameter whose name starts with "excludeUrl" holds a URL
      //                    fragment; requests whose URI contains it are not processed.
      //                    Every parameter must be uniquely named:
      //            excludeUrl1, excludeUrl2,  ...
      //   - enabled: the filter is active only when this is "true"
      //
      enabled = false;
      // Reset on each init, so the filter starts disabled with no exclusions unless the parameters
      // say otherwise.
      excludedURLs = new HashSet();
      Enumeration parameterNames = config.getInitParameterNames();
      while (parameterNames.hasMoreElements())
      {
        String parameter = parameterNames.nextElement().toString();
        
        // Any name with this prefix counts, e.g. "excludeUrl1". Values with the same text collapse
        // into one entry in the set.
        if (parameter.startsWith(EXCLUDED_URLS_INIT_PARAM))
        {
          excludedURLs.add(config.getInitParameter(parameter));
        }
        if (parameter.equals(ENABLED_INIT_PARAM))
        {
          // Only the exact lowercase "true" enables the filter; any other value or a missing
          // parameter leaves it off.
          if (("true").equals(config.getInitParameter(parameter)))
          {
            enabled = true;
          }
        }
      }
    }  

}
