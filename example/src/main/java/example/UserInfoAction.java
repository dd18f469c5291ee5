package example;

import com.crystaldecisions.sdk.exception.SDKException;
import com.torvevia.webutil.Encoder;
import com.torvevia.webutil.struts.CheckSessionAction;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/** Answers with the logged-on user's locale and time zone, as the library's session check hands them. */
public class UserInfoAction extends CheckSessionAction {
    protected ActionForward autoWrapPerform(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws IOException, SDKException {
        PrintWriter out = response.getWriter();
        out.println("<html><body><h1>User</h1><p>User id: " + getEnterpriseSession(request).getUserInfo().getUserID()
                + "</p><p>Locale: " + Encoder.encodeHTML(String.valueOf(getProductLocale(request)))
                + "</p><p>Time zone: " + Encoder.encodeHTML(getTimeZone(request).getID()) + "</p></body></html>");
        return null;
    }
}
