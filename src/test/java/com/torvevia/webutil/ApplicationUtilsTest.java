package com.torvevia.webutil;

import static org.junit.Assert.*;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.occa.infostore.internal.Repository;
import com.torvevia.webutil.clientaction.ActionHelper;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ApplicationUtilsTest {

    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        Repository.load("utils/data.json");
        server = new TestServer(new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                try {
                    if ("/logon".equals(req.getPathInfo())) {
                        String token = req.getParameter("token");
                        if (token == null) {
                            token = CrystalEnterprise.getSessionMgr().logon(req.getParameter("user"), req.getParameter("pw"))
                                    .getSerializedSession();
                        }
                        if (req.getParameter("https") != null) {
                            req = new HttpServletRequestWrapper(req) {
                                public String getScheme() {
                                    return "https";
                                }
                            };
                        }
                        ApplicationUtils.setEnterpriseSessionToCookie(req, resp, token);
                    } else if ("/token".equals(req.getPathInfo())) {
                        resp.getWriter().write(Encoder.encodeURL(Encoder.decodeCookie(ActionHelper.getSessionCookie(req).getValue())));
                    } else {
                        resp.getWriter().write("user " + ActionHelper.getEnterpriseSession(req).getUserInfo().getUserID());
                    }
                } catch (SDKException e) {
                    resp.getWriter().write("no session");
                }
            }
        }, null);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String cookie() {
        return server.setCookie.substring(0, server.setCookie.indexOf(';'));
    }

    /** Logged on, the session goes into the HttpOnly cookie <appKind>ses, and the next request of that appKind has it. */
    @Test
    public void sessionCookieGivesTheSessionBack() throws Exception {
        server.getText("/logon?appKind=cmc&user=ann&pw=a", null);
        assertTrue(server.setCookie, server.setCookie.matches("cmcses=[^;]+; Path=/; HttpOnly"));
        assertEquals("user 40", server.getText("/who?appKind=cmc", cookie()));
        assertEquals("no session", server.getText("/who?appKind=other", cookie()));
    }

    /** The value is cookie-encoded and decodes to the token as given; https adds Secure; no appKind names it "nullses". */
    @Test
    public void cookieValueSchemeAndName() throws Exception {
        String token = "a b+c;d=\"e\",\u00e9\u20ac%";
        server.getText("/logon?appKind=app&token=" + Encoder.encodeURL(token), null);
        assertTrue(server.setCookie, server.setCookie.matches("appses=[A-Za-z0-9%.*_-]+; Path=/; HttpOnly"));
        assertEquals(Encoder.encodeURL(token), server.getText("/token?appKind=app", cookie()));

        server.getText("/logon?appKind=app&token=t&https=1", null);
        assertEquals("appses=t; Path=/; HttpOnly; Secure", server.setCookie);
        server.getText("/logon?token=t", null);
        assertEquals("nullses=t; Path=/; HttpOnly", server.setCookie);
    }
}
