package com.torvevia.actionservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.torvevia.actionservices.struts.CheckSessionAction;
import com.torvevia.actionservices.struts.CustomActionForm;
import com.torvevia.webutil.clientaction.Web;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.RequestUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** F9: a host's Struts action on actionservices.struts.CheckSessionAction, and actionservices.ActionHelper. */
public class ActionServicesTest {
    static String token;
    static IInfoStore store;
    static CountDownLatch inside, resume;

    @BeforeClass
    public static void logon() throws Exception {
        token = Web.logon();
        store = Web.store(token);
    }

    static String ids(Collection<?> objects) {
        TreeSet<Integer> ids = new TreeSet<Integer>();
        for (Object o : objects) ids.add(((IInfoObject) o).getID());
        return ids.toString();
    }

    static IInfoObject object(int id) throws SDKException {
        return (IInfoObject) store.query("SELECT * FROM CI_INFOOBJECTS WHERE SI_ID = " + id).get(0);
    }

    /** Answers with what the library hands it. */
    static class HostAction extends CheckSessionAction {
        protected ActionForward autoWrapPerform(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                HttpServletResponse response) throws IOException, ServletException, SDKException {
            if (request.getParameter("fail") != null) {
                throw new IOException("disk full");
            }
            if (request.getParameter("wait") != null) {
                inside.countDown();
                try {
                    resume.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                response.getWriter().write(getEnterpriseSession().getSerializedSession() + " ");
            }
            IInfoObject sales = (IInfoObject) getInfoStore().query("SELECT * FROM CI_INFOOBJECTS WHERE SI_ID = 100").get(0);
            response.getWriter().write(getLocale(request) + " " + getTimeZone().getID() + " "
                    + ids(new ActionHelper().getActionsForObject(sales, getInfoStore(), request.getParameter("appKind")))
                    + " " + ActionHelper.createActionUrl("$SI_NAME$/$SI_KIND$$SI_ID$.do", sales, request));
            return null;
        }
    }

    static Web.Req request(String session) {
        return new Web.Req().p("session", session).p("appKind", "ADM").p("applicationService", "/svc.jsp").p("tempObjId", "9");
    }

    @Test
    public void formTakesTheActionParametersAndHandsThemOn() throws Exception {
        CustomActionForm form = new CustomActionForm();
        RequestUtils.populate(form, request(token).get());
        CustomActionForm next = new CustomActionForm();
        next.populateFromForm(form);
        assertEquals(token + " ADM 9 /svc.jsp",
                next.getSession() + " " + next.getAppKind() + " " + next.getTempObjId() + " " + next.getApplicationService());
    }

    @Test
    public void actionRunsWithTheSessionOfTheRequest() throws Exception {
        Web.Req req = request(token);
        Web.Resp resp = new Web.Resp();
        assertNull(new HostAction().execute(new ActionMapping(), null, req.get(), resp.get()));
        assertEquals("fr_FR Asia/Tokyo [200, 202] Sales/Report100.do?session=" + URLEncoder.encode(token, "UTF-8")
                + "&appKind=ADM&applicationService=%2Fsvc.jsp&tempObjId=9", resp.text());
        assertEquals(token, req.session.get("ADMSER_SESSION"));

        // one action instance serves two users' requests at once: each keeps its own session
        final HostAction shared = new HostAction();
        final Web.Resp waiting = new Web.Resp();
        final HttpServletRequest first = request(token).p("wait", "1").get();
        inside = new CountDownLatch(1);
        resume = new CountDownLatch(1);
        Thread t = new Thread(() -> {
            try {
                shared.execute(new ActionMapping(), null, first, waiting.get());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        inside.await();
        shared.execute(new ActionMapping(), null, request(Web.logon()).get(), new Web.Resp().get());
        resume.countDown();
        t.join();
        assertTrue(waiting.text(), waiting.text().startsWith(token + " fr_FR"));
    }

    @Test
    public void badSessionsScriptsAndFailuresEndInServletExceptions() throws Exception {
        Web.Req script = request(token);
        script.query = "session=x&<script>alert(1)</script>";
        Object[][] cases = {{request("bogus"), SDKException.class}, {script, SDKException.InvalidArg.class},
            {request(token).p("fail", "1"), IOException.class}};
        for (Object[] c : cases) {
            try {
                new HostAction().perform(new ActionMapping(), null, ((Web.Req) c[0]).get(), new Web.Resp().get());
                fail("no exception for " + c[1]);
            } catch (ServletException e) {
                assertTrue(e.getRootCause().toString(), ((Class<?>) c[1]).isInstance(e.getRootCause()));
            }
        }
    }

    @Test
    public void actionsByTypeAreThoseOfTheApplicationKind() {
        ActionHelper helper = new ActionHelper();
        assertEquals("[200, 202]", ids(helper.getActionsByType(store, "ADM", "props")));
        assertEquals("[201]", ids(helper.getActionsByType(store, "ADM", "security")));
        assertEquals("[204]", ids(helper.getActionsByType(store, "Viewer", "props")));
        assertEquals("[]", ids(helper.getActionsByType(store, "ADM", "unknown")));
    }

    @Test
    public void helperKeepsParametersAndFindsActionsAndLocales() throws Exception {
        Map byObject = new ActionHelper().getActionsForCollection(
                store.query("SELECT * FROM CI_INFOOBJECTS WHERE SI_ID IN (23, 100, 101)"), store, "ADM");
        assertEquals("[200, 202]", ids((Collection<?>) byObject.get(100)));
        assertEquals("[201]", ids((Collection<?>) byObject.get(101)));
        assertEquals("[]", ids((Collection<?>) byObject.get(23))); // its plug-in names no actions

        IInfoObject temp = Web.newDeltaStore(store);
        ActionHelper.copyRequestParamsToObject(new Web.Req().p("color", "red").p("ids", "1", "2").get(), store, temp);
        ActionHelper.addRequestParam("size", "big", store, temp);
        temp.save();
        IInfoObject kept = object(temp.getID());
        HttpServletRequest later = new Web.Req().p("color", "blue").get();
        assertEquals("blue", ActionHelper.getParameter(later, kept, "color"));
        assertArrayEquals(new String[] {"1", "2"}, ActionHelper.getParameters(later, kept, "ids"));
        assertEquals("big", ActionHelper.getParameter(later, kept, "size"));

        assertEquals(new Locale("de", "AT"), ActionHelper.getLocale(new Web.Req().p("locale", "de_AT").get(),
                CrystalEnterprise.getSessionMgr().getSession(token)));
        assertEquals(Locale.GERMANY, ActionHelper.getLocale(new Web.Req().get(), null));
        assertEquals("../../other", ActionHelper.getContextPath(later, "/other"));
        assertEquals("&lt;script&gt;x", ActionHelper.filterName("<script>x"));
        assertEquals("&lt;b&gt;x", ActionHelper.filterName("<b>x"));
    }
}
