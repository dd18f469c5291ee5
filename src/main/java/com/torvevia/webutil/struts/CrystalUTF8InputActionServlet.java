package com.torvevia.webutil.struts;

import com.torvevia.webutil.clientaction.ActionHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionServlet;

public class CrystalUTF8InputActionServlet extends ActionServlet
{
    /**
     * This method is used to set UTF-8 as the encoding type of incoming data.
     * This method should be used when the query string or the data coming in from
     * a POST are in UTF-8 encoding.
     * 
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @exception java.io.IOException
     * @exception ServletException
     */
    protected void process (HttpServletRequest request, HttpServletResponse response)
                        throws IOException, ServletException {
        try {
            request.setCharacterEncoding ( "utf-8" ); 
            super.process (request, response);
            
        } catch ( Exception e ) {
            ActionHelper.handleException( e, request, response,  
            request.getParameter ( "service" )
                     + "?" + "service" + "=" + "error");
        }
    }
}
