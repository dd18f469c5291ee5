package example;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.torvevia.actionservices.ActionHelper;
import com.torvevia.actionservices.struts.CheckSessionAction;
import com.torvevia.webutil.ClientUtils;
import com.torvevia.webutil.Encoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/** Answers with the client actions of the application kind for the object objId, and those of the action type "type". */
public class ObjectActionsAction extends CheckSessionAction {
    protected ActionForward autoWrapPerform(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws IOException, SDKException {
        String appKind = request.getParameter(ActionHelper.APP_KIND_PARAM);
        IInfoObject obj = ClientUtils.queryInfoObject(getInfoStore(),
                Integer.parseInt(request.getParameter(ActionHelper.OBJID_PARAM)), "SI_ID, SI_NAME, SI_PROGID");
        ActionHelper helper = new ActionHelper();
        PrintWriter out = response.getWriter();
        out.println("<html><body><p>Locale: " + Encoder.encodeHTML(String.valueOf(getLocale(request)))
                + ", time zone: " + Encoder.encodeHTML(getTimeZone().getID()) + "</p>");
        list(out, "Actions for " + obj.getTitle(), helper.getActionsForObject(obj, getInfoStore(), appKind));
        String type = request.getParameter("type");
        if (type != null) {
            list(out, "Actions of type " + type, helper.getActionsByType(getInfoStore(), appKind, type));
        }
        out.println("</body></html>");
        return null;
    }

    private static void list(PrintWriter out, String heading, List actions) {
        out.println("<h2>" + Encoder.encodeHTML(heading) + "</h2><ul>");
        for (Iterator i = actions.iterator(); i.hasNext();) {
            out.println("<li>" + Encoder.encodeHTML(((IInfoObject) i.next()).getTitle()) + "</li>");
        }
        out.println("</ul>");
    }
}
