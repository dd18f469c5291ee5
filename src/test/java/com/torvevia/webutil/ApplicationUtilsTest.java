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

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ApplicationUtilsTest {

    private static WebRig server;

    @BeforeClass
    public static void start() throws Exception {
        Repository.load("utils/data.json");
        server = new WebRig().servlet(new ServletHolder(new HttpServlet() {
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
        }), "/*").start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Logged on, the session goes into the HttpOnly cookie <appKind>ses, and the next request of that appKind has it. */
    @Test
    public void sessionCookieGivesTheSessionBack() throws Exception {
        WebRig.Answer logon = server.get("/app/logon?appKind=adm&user=ann&pw=a", null);
        assertTrue(logon.header("Set-Cookie"), logon.header("Set-Cookie").matches("admses=[^;]+; Path=/; HttpOnly"));
        assertEquals("user 40", server.get("/app/who?appKind=adm", logon.cookie()).body);
        assertEquals("no session", server.get("/app/who?appKind=other", logon.cookie()).body);
    }

    /** The value is cookie-encoded and decodes to the token as given; https adds Secure; no appKind names it "nullses". */
    @Test
    public void cookieValueSchemeAndName() throws Exception {
        String token = "a b+c;d=\"e\",\u00e9\u20ac%";
        WebRig.Answer logon = server.get("/app/logon?appKind=app&token=" + Encoder.encodeURL(token), null);
        assertTrue(logon.header("Set-Cookie"), logon.header("Set-Cookie").matches("appses=[A-Za-z0-9%.*_-]+; Path=/; HttpOnly"));
        assertEquals(Encoder.encodeURL(token), server.get("/app/token?appKind=app", logon.cookie()).body);

        assertEquals("appses=t; Path=/; HttpOnly; Secure", server.get("/app/logon?appKind=app&token=t&https=1", null).header("Set-Cookie"));
        assertEquals("nullses=t; Path=/; HttpOnly", server.get("/app/logon?token=t", null).header("Set-Cookie"));
    }
}
