package com.torvevia.webutil.clientaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crystaldecisions.sdk.exception.SDKException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.Test;

/** A2 (URLs and parameters), A4 (callback pages and buttons) and A5 (error and timeout pages) of ActionHelper. */
public class ActionHelperPagesTest {

    static Web.Req actionRequest() {
        return new Web.Req().p("ses", "tok").p("appKind", "ADM").p("service", "/appsvc/service.jsp")
                .p("actId", "5").p("objIds", "12,34").p("ctx", "multipage").p("color", "red").p("cmd", "go");
    }

    @Test
    public void callbackPagesCallTheScriptOfTheApplication() throws Exception {
        Web.Resp resp = new Web.Resp();
        ActionHelper.invokeActionCallback(resp.get(), "/app", "/app/x.faces?a=1", "5", "12,34", "7", "child", null, "k=v");
        assertTrue(resp.text(), resp.text().contains("<script type='text/javascript' src='/app/js/callback.js'></script>"));
        assertTrue(resp.text(), resp.text().contains(
                "<body onLoad='invokeAction( \"/app/x.faces?a=1\", \"5\",\"12,34\", \"7\",\"child\", \"\", \"k=v\" )'>"));

        resp = new Web.Resp();
        Hashtable map = new Hashtable();
        map.put("name", "it's");
        ActionHelper.onDoneOrCancelCallback(resp.get(), "/app", "done", "5", map, "/appsvc/service.jsp");
        String page = resp.text();
        assertTrue(page, page.contains("href='/appsvc/service.jsp?service=skinning&resource=stylesheet'"));
        assertTrue(page, page.contains("map['name'] ='it\\u0027s';"));
        assertTrue(page, page.contains("<script type='text/javascript'>onDoneOrCancel( 'done', '5', map );</script>"));

        resp = new Web.Resp();
        ActionHelper.onDoneOrCancelCallback(resp.get(), "/app", "cancel", "5");
        assertTrue(resp.text().contains("onDoneOrCancel( 'cancel', '5' );"));
        assertFalse(resp.text().contains("stylesheet"));

        resp = new Web.Resp();
        ActionHelper.callParentSubmitNext(resp.get());
        assertTrue(resp.text().contains("if (parent.submitNext) { parent.submitNext(); }"));

        assertEquals("<input type=\"button\" class=\"inputButton\" id=\"cancelBtn\" value=\"Cancel\" onClick=\"{"
                + "var msg = 'Cancel and lose your changes?';var confirmFunction = findCallback('cancelButtonConfirm');"
                + "if(confirmFunction == null) { confirmFunction = confirm };var result = confirmFunction(msg);"
                + "if(result) {doCancel();}else {undo();}}\">",
                ActionHelper.generateCancelButton(Locale.ENGLISH, "cancelBtn", "doCancel", "undo", true));
        assertEquals("", ActionHelper.generateCancelButton(Locale.ENGLISH, "cancelBtn", "doCancel", null, false));
        assertEquals("<input type=\"button\" class=\"inputButton\" id=\"applyBtn\" value=\"Apply\" disabled "
                + "onClick=\"javascript:doApply()\"/>", ActionHelper.generateApplyButton(Locale.ENGLISH, "applyBtn", "doApply", true, false));
    }

    @Test
    public void errorAndTimeoutPagesPostToTheApplicationService() throws Exception {
        Web.Resp resp = new Web.Resp();
        resp.get().getWriter().write("half a page");
        ActionHelper.handleException(new ClientActionException("It broke"), actionRequest().p("loc", "fr_FR").get(),
                resp.get(), "/appsvc/service.jsp?service=error");
        String page = resp.text();
        assertTrue(page, page.startsWith("<html>\n<body>\n<form action=\"../../appsvc/service.jsp?service=error\" method='post'>"));
        for (String field : new String[] {"errMsg\" value=\"It broke", "service\" value=\"error", "appKind\" value=\"ADM",
                "ses\" value=\"tok", "actId\" value=\"5", "objIds\" value=\"12,34", "ctx\" value=\"multipage", "loc\" value=\"fr_FR"})
            assertTrue(field, page.contains("<input type='hidden' name=\"" + field + "\">"));
        assertTrue(page.contains("name=\"errStack\" value=\"" + ActionHelperPagesTest.class.getName()));

        resp = new Web.Resp();
        Web.Req req = actionRequest();
        req.cookies.add(new Cookie("ADMses", "tok"));
        ActionHelper.handleException(new SDKException.InvalidArg("x"), req.get(), resp.get(), "/appsvc/service.jsp");
        assertFalse("session kept in its cookie", resp.text().contains("name=\"ses\""));
        assertTrue(resp.text().contains("name=\"errMsg\" value=\""));

        resp = new Web.Resp();
        ActionHelper.handleTimeout(actionRequest().get(), resp.get(), "/appsvc/service.jsp");
        page = resp.text();
        assertTrue(page, page.contains("<form action=\"../../appsvc/service.jsp\" method='post'>"));
        for (String field : new String[] {"service\" value=\"timeout", "backUrl\" value=\"/pages/act.do", "backContext\" value=\"/app",
            "appKind\" value=\"ADM", "ses\" value=\"tok", "objIds\" value=\"12,34", "ctx\" value=\"multipage"})
            assertTrue(field, page.contains("<input type='hidden' name=\"" + field + "\">"));
        assertFalse("only valid parameters, once", page.contains("color") || page.contains("SERVICE") || page.contains("/appsvc/service.jsp\">"));
        assertTrue(page.contains("document.forms[0].submit();"));

        resp = new Web.Resp();
        ActionHelper.handleTimeout(new Web.Req().p("backUrl", "/x.faces").p("backContext", "/other").get(), resp.get(), "../svc.jsp");
        assertTrue(resp.text().contains("action=\"../svc.jsp\""));
        assertTrue(resp.text().contains("name=\"backUrl\" value=\"/x.faces\""));
        assertTrue(resp.text().contains("name=\"backContext\" value=\"/other\""));
    }

    @Test
    public void actionUrlsCarryTheActionParameters() {
        Web.Req req = actionRequest();
        Map params = new HashMap();
        params.put("actId", "9");
        params.put("deltaId", null);
        assertEquals("/y/p.faces?x=1&ses=tok&objIds=12%2C34&ctx=multipage&appKind=ADM&service=%2Fappsvc%2Fservice.jsp&actId=9",
                ActionHelper.createActionUrl(req.get(), "/y/p.faces?x=1", params));
        String child = ActionHelper.createChildActionUrl("/y/p.faces", req.get(), "44", "8", null, "a=b");
        assertTrue(child, child.startsWith("/y/p.faces?ses=tok&objIds=12%2C34&appKind=ADM&service=%2Fappsvc%2Fservice.jsp&"));
        assertTrue(child, child.endsWith("&a=b&color=red") && child.contains("&deltaId=44") && child.contains("&actId=8"));
        assertFalse(child, child.contains("ctx=") || child.contains("cmd="));
        assertEquals("/y/p.faces?ses=tok&appKind=ADM&service=%2Fappsvc%2Fservice.jsp&actId=3&k=v",
                ActionHelper.createActionUrl(new Web.Req().p("ses", "tok").p("appKind", "ADM")
                        .p("service", "/appsvc/service.jsp").p("actId", "5").get(), "/y/p.faces", "3", "k=v"));

        req = actionRequest();
        req.cookies.add(new Cookie("ADMses", "tok"));
        Map extra = new HashMap();
        extra.put("ctx", "standalone");
        Map map = ActionHelper.createParameterMap(req.get(), extra);
        assertEquals("standalone", map.get("ctx"));
        assertEquals("ADM", map.get("appKind"));
        assertFalse("session kept in its cookie", map.containsKey("ses") || map.containsKey("color"));
        String hidden = ActionHelper.renderParameters(req.get(), extra);
        assertTrue(hidden.contains("<input type=\"hidden\" name=\"ctx\" value=\"standalone\">\n"));
        assertTrue(hidden.contains("<input type=\"hidden\" name=\"service\" value=\"/appsvc/service.jsp\">\n"));
        assertFalse(hidden.contains("multipage") || hidden.contains("\"ses\""));

        assertEquals("../app", ActionHelper.getContextPath(new Web.Req().get(), "/app", "/app/top.faces"));
        assertEquals("../../other", ActionHelper.getContextPath(req.get(), "/other"));
        assertEquals("../../../", ActionHelper.getContextPath(req.get(), "/", "/app/a/b/c.faces"));
        assertEquals("&lt;b&gt;x", ActionHelper.filterName("<b>x"));
    }
}
