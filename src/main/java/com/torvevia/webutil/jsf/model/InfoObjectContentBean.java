package com.torvevia.webutil.jsf.model;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Base bean for JSP content provider pages.<br>
 * <br>
 *
 * Attempts to avoid session bloat by blowing away information from other information objects
 * when initBean is called.  This is done so that InfoObjectCalendarModel data, among other
 * things, does not stay around longer than it needs to (ie while the user is on one object at
 * a time.)
 */
public abstract class InfoObjectContentBean extends ClientActionBean
{
    protected void initBean(HttpServletRequest request) throws Exception
    {
        super.initBean(request);

        HttpSession session = request.getSession();
        String myPath  = request.getServletPath();
        // Holds the servlet paths of the previous content page, which double as session attribute
        // names. All are removed except the current path, compared ignoring case.
        String[] forRemove = (String[])session.getAttribute("blowAway");
        if(forRemove != null)
        {
            for(int i = 0; i < forRemove.length; i++)
                if(!forRemove[i].equalsIgnoreCase(myPath))
                    session.removeAttribute(forRemove[i]);
        }

        // Replaced by this page's path alone, so the next content page for another object clears
        // this one.
        session.setAttribute("blowAway", new String[]{myPath});

    }
}
