package com.torvevia.webutil.jsf.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvevia.webutil.jsf.Web;
import com.torvevia.webutil.jsf.controls.components.UICalendar;
import com.torvevia.webutil.jsf.controls.components.UIErrorMessage;
import com.torvevia.webutil.jsf.controls.components.UIOutputJS;
import com.torvevia.webutil.jsf.controls.components.UISelectServer;
import com.torvevia.webutil.jsf.controls.components.UISelectionList;
import com.torvevia.webutil.jsf.controls.taglib.BypassFormTag;
import com.torvevia.webutil.jsf.model.AbstractSelectionListBean;
import com.torvevia.webutil.jsf.model.CalendarModel;
import com.torvevia.webutil.jsf.model.InfoObjectCalendarModel;
import com.torvevia.webutil.jsf.model.PrincipalSelectionListBean;
import com.torvevia.webutil.jsf.model.ISelectionListBean;
import com.torvevia.webutil.jsf.model.ServerGroupList;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.calendar.ICalendar;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIForm;
import javax.faces.component.UIParameter;
import javax.faces.component.html.HtmlMessages;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.el.ValueBinding;
import javax.faces.event.ValueChangeEvent;
import javax.faces.webapp.UIComponentTag;
import javax.servlet.http.Cookie;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each control rendered and decoded through the renderer faces-config.xml registers for it. */
public class ControlsTest
{
    @BeforeClass
    public static void start() { Web.start(); }

    @AfterClass
    public static void stop() { FacesHarness.stop(); }

    private FacesHarness request(String... params)
    {
        return new FacesHarness(params);
    }

    /** A calendar model on plain data: marked days of February 2024, day 5 in group 7. */
    static class Model implements CalendarModel
    {
        final Set<Integer> marked = new TreeSet<Integer>();
        final List<String> changes = new ArrayList<String>();

        public boolean isMarkedDay(int year, int month, int day) { return marked.contains(day); }
        public DateGroup[] getDateGroups(int year, int month, int day)
        {
            if (day != 5) return new DateGroup[0];
            return new DateGroup[] {new DateGroup()
            {
                public int getID() { return 7; }
                public String getDescription() { return "Every \"Monday\""; }
                public boolean isRecurring() { return true; }
            }};
        }
        public boolean[] getMarkedDaysInMonth(int year, int month)
        {
            boolean[] result = new boolean[31];
            for (int day : marked) result[day - 1] = true;
            return result;
        }
        public void removeGroup(int id) { changes.add("removeGroup " + id); }
        public void removeMarkedDay(int year, int month, int day) { changes.add("remove " + year + "-" + month + "-" + day); }
        public void markDay(int year, int month, int day) { changes.add("mark " + year + "-" + month + "-" + day); }
        public void addRecurringByDayOfWeek(int id, int day, Date startDate, Date stopDate) { }
        public void addRecurringByDayOfMonth(int id, Date startDate, Date endDate) { }
    }

    private static UICalendar calendar(FacesHarness h, CalendarModel model, final List<String> actions, int year, int month)
    {
        UICalendar calendar = (UICalendar) h.create("com.torvevia.webutil.jsf.controls.Calendar", "cal", h.form);
        calendar.setValueBinding("model", FacesHarness.binding(model));
        calendar.setFixedYear(year);
        calendar.setFixedMonth(month);
        calendar.getAttributes().put("dayCellClass", "d");
        calendar.getAttributes().put("markedDayClass", "m");
        calendar.setActionListener(new MethodBinding()
        {
            public Object invoke(FacesContext context, Object[] params) { return actions.add("action"); }
            public Class getType(FacesContext context) { return null; }
        });
        return calendar;
    }

    /** C1 as a page joins it: the run days of the server's calendar object through its model, changed on the post and committed. */
    @Test
    public void calendarOfACalendarObject() throws Exception
    {
        IInfoStore store = Web.store(Web.logon("ann", "pw"));
        String holidays = "SELECT * FROM CI_INFOOBJECTS WHERE SI_ID = 40";
        InfoObjectCalendarModel model = new InfoObjectCalendarModel((ICalendar) store.query(holidays).get(0), Locale.ENGLISH);
        FacesHarness h = request();
        calendar(h, model, new ArrayList<String>(), 2025, 0).encodeAll(h.context);
        String html = h.out.toString();
        assertTrue(html.contains("_BOBJ_Calendar_dayStates['f:cal']=[ -1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0];"));
        assertTrue(html.contains("_BOBJ_Calendar_groupInfo['f:cal'][1]=[_BOBJ_Calendar_GroupInfo(1,true,\"New Year\")];"));
        // Posted: 3 added, 1 removed with its group; applied to the object and committed
        h = request("f:cal_dayStates", "3:2;1:3|1");
        calendar(h, model, new ArrayList<String>(), 2025, 0).processDecodes(h.context);
        IInfoObjects objects = store.query(holidays);
        model.updateAndApplyChanges((ICalendar) objects.get(0));
        store.commit(objects);
        boolean[] january = new InfoObjectCalendarModel((ICalendar) store.query(holidays).get(0), Locale.ENGLISH).getMarkedDaysInMonth(2025, 0);
        assertTrue(!january[0] && january[2] && january[14]);
        assertEquals(2, Arrays.toString(january).split("true").length - 1);
    }

    @Test
    public void calendar() throws Exception
    {
        Model model = new Model();
        model.marked.add(5);
        model.marked.add(12);
        List<String> actions = new ArrayList<String>();
        FacesHarness h = request();
        calendar(h, model, actions, 2024, 1).encodeAll(h.context);
        String html = h.out.toString();
        FacesHarness.assertScriptDefinesCalls(html, "_BOBJ_Calendar_\\w+");
        // February 2024: 29 days, 5 and 12 marked, day 5 in group 7; the title submits the action
        assertTrue(html.contains("_BOBJ_Calendar_dayStates['f:cal']=[ -1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0];"));
        assertTrue(html.contains("_BOBJ_Calendar_groupInfo['f:cal'][5]=[_BOBJ_Calendar_GroupInfo(7,true,\"Every \\u0022Monday\\u0022\")];"));
        assertTrue(html.contains("<td id=\"f:cal_5\" class=\"d m\" title=\"February 5, 2024\"><a href=\"javascript:_BOBJ_Calendar_toggleDayCell('f:cal',5)\" title=\"Click to clear this day\">5</a>"));
        assertTrue(html.contains("id=\"f:cal_29\"") && !html.contains("id=\"f:cal_30\""));
        assertTrue(html.contains("<input id=\"f:cal_dayStates\" name=\"f:cal_dayStates\" type=\"hidden\" />"));
        assertTrue(html.contains(">February 2024</a>"));

        // Posted back as Calendar.js keeps the states: 3 added; 5 removed with its group 7 (8 is
        // not its group); 6 removed; days out of the month and malformed entries are dropped.
        h = request("f:cal_dayStates", "3:2;5:3|7,8;31:2;x:2;6:3;4:1", "f:cal_actionInvoked", "true");
        calendar(h, model, actions, 2024, 1).processDecodes(h.context);
        assertEquals("[mark 2024-1-3, removeGroup 7, remove 2024-1-5, remove 2024-1-6]", model.changes.toString());
        assertTrue(actions.isEmpty());
        h.root.processApplication(h.context);
        assertEquals("[action]", actions.toString());

        // Read-only, it takes no posted day states; an event other than an action passes by the action listeners
        h = request("f:cal_dayStates", "3:2");
        UICalendar readOnly = calendar(h, model, actions, 2024, 1);
        readOnly.setReadOnly(true);
        readOnly.processDecodes(h.context);
        h.application.setActionListener(event -> { });   // as JSF's default one, which an action event reaches
        readOnly.broadcast(new ValueChangeEvent(readOnly, null, null));
        assertEquals(4, model.changes.size());
        assertEquals("[action]", actions.toString());

        // A model set on the control, with no binding, is the one rendered
        h = request();
        UICalendar unbound = (UICalendar) h.create("com.torvevia.webutil.jsf.controls.Calendar", "cal", h.form);
        unbound.setModel(model);
        unbound.setFixedYear(2024);
        unbound.setFixedMonth(1);
        unbound.encodeAll(h.context);
        assertTrue(h.out.toString().contains("_BOBJ_Calendar_dayStates['f:cal']=[ -1, 0, 0, 0, 0, 1,"));
    }

    /** Issue 9: March 2026 starts on a Sunday, the last day of a Monday-first week. */
    @Test
    public void calendarInAMondayFirstLocale() throws Exception
    {
        FacesHarness h = request();
        h.root.setLocale(Locale.GERMANY);
        calendar(h, new Model(), new ArrayList<String>(), 2026, 2).encodeAll(h.context);
        String html = h.out.toString();
        assertTrue(html.contains("id=\"f:cal_31\""));
        assertTrue(html.contains("toggleCellGroup('f:cal',1,1,1)"));
        assertTrue(html.contains("toggleCellGroup('f:cal',2,8,1)"));
    }

    /** Formats what the selection list hands its bean. */
    private static String format(Object value)
    {
        if (value instanceof ISelectionListBean.IObjectItem)
        {
            ISelectionListBean.IObjectItem item = (ISelectionListBean.IObjectItem) value;
            return item.getCategory() + "/" + item.getId() + "/" + item.getSubId() + "/" + item.getValue() + "/" + item.getText();
        }
        if (value instanceof ISelectionListBean.ISinglePage)
        {
            ISelectionListBean.ISinglePage page = (ISelectionListBean.ISinglePage) value;
            return page.getName() + "/" + page.getStart() + "/" + page.getEnd();
        }
        if (value instanceof ISelectionListBean.PagingOperation)
        {
            return value.equals(ISelectionListBean.PagingOperation.OP_JUMP_TO_PAGE) ? "jump" : "other";
        }
        if (value instanceof List)
        {
            List<String> result = new ArrayList<String>();
            for (Object o : (List<?>) value) result.add(format(o));
            return result.toString();
        }
        return String.valueOf(value);
    }

    /** A selection list bean on plain data that logs what it is told. */
    private static ISelectionListBean selectionBean(final List<String> calls)
    {
        AbstractSelectionListBean.ObjectItem second = new AbstractSelectionListBean.ObjectItem(1, 18, "Bob");
        second.setSubId("s=1");
        final List<Object> available = Arrays.<Object>asList(item(1, 17, null, "x,y", "A&B"), second);
        final List<Object> selected = Arrays.<Object>asList(item(2, 3, "s", "v", "C"));
        final List<Object> categories = Arrays.<Object>asList(
            new AbstractSelectionListBean.CategoryItem(1, "Users"), new AbstractSelectionListBean.CategoryItem(2, "Groups"));
        final AbstractSelectionListBean.PageIndex index = new AbstractSelectionListBean.PageIndex();
        index.setPageList(Arrays.asList(new AbstractSelectionListBean.SinglePage("A", "a", "b"),
                                        new AbstractSelectionListBean.SinglePage(null, "c", "d")));
        index.setNextPage(new AbstractSelectionListBean.SinglePage(null, "e", null));
        return (ISelectionListBean) Proxy.newProxyInstance(ControlsTest.class.getClassLoader(), new Class<?>[] {ISelectionListBean.class},
            (p, method, args) -> {
                String name = method.getName();
                if (name.equals("isSingleSelection")) return Boolean.FALSE;
                if (name.equals("getAllCategories")) return categories;
                if (name.endsWith("CategoryMask") && name.startsWith("get")) return Integer.valueOf(1);
                if (name.equals("getPageIndex")) return index;
                if (name.equals("getAvailableObjects")) return available;
                if (name.equals("getSelectedObjects")) return selected;
                calls.add(name + format(Arrays.asList(args)));
                return null;
            });
    }

    private static ISelectionListBean.IObjectItem item(int category, int id, String subId, String value, String text)
    {
        AbstractSelectionListBean.ObjectItem item = new AbstractSelectionListBean.ObjectItem(category, id, text);
        item.setSubId(subId);
        item.setValue(value);
        return item;
    }

    private static UISelectionList selectionList(FacesHarness h, ISelectionListBean bean)
    {
        UISelectionList list = (UISelectionList) h.create("com.torvevia.webutil.jsf.controls.SelectionList", "sl", h.form);
        list.setLogicModel(bean);
        list.setShowSearch(true);
        list.setPaging(true);
        return list;
    }

    /** Escapes an option value as SelectionList.js does for the hidden list fields. */
    private static String jsEscape(String optionValue)
    {
        return optionValue.replace("&amp;", "&").replace("=", "=0").replace("&", "=1").replace(",", "=2");
    }

    /** C2 as a page joins it: the principals of the server in the two lists; the one the user moves over becomes the bean's selection. */
    @Test
    public void selectionListOfPrincipals() throws Exception
    {
        PrincipalSelectionListBean bean = new PrincipalSelectionListBean();
        bean.initVolatile(Locale.ENGLISH, Web.store(Web.logon("ann", "pw")));
        bean.init();
        FacesHarness h = request();
        UISelectionList list = selectionList(h, bean);
        list.encodeAll(h.context);
        String html = h.out.toString();
        Object state = list.processSaveState(h.context);
        assertTrue(html, html.contains("<option value=\"2,15,&amp;,&amp;,bob\">bob</option><option value=\"2,14,&amp;,&amp;,Doe=2 Jane\">Doe, Jane</option>"));

        // The user moves bob over to the selected list
        h = request("f:sl", "f:sl", "f:sl:availableItems", jsEscape("2,14,&amp;,&amp;,Doe=2 Jane"), "f:sl:selectedItems", jsEscape("2,15,&amp;,&amp;,bob"));
        list = selectionList(h, bean);
        list.processRestoreState(h.context, state);
        list.processDecodes(h.context);
        list.processValidators(h.context);
        h.root.processApplication(h.context);
        assertEquals(15, ((ISelectionListBean.IObjectItem) bean.getSelectedObjects().get(0)).getId());
        assertEquals(1, bean.getSelectedObjects().size());
    }

    @Test
    public void selectionList() throws Exception
    {
        List<String> calls = new ArrayList<String>();
        ISelectionListBean bean = selectionBean(calls);
        FacesHarness h = request();
        UISelectionList list = selectionList(h, bean);
        list.encodeAll(h.context);
        String html = h.out.toString();
        FacesHarness.assertScriptDefinesCalls(html, "BOBJ_SelectionList_\\w+");
        assertTrue(html.contains("<option value=\"1,17,&amp;,x=2y,A=1B\">A&amp;B</option><option value=\"1,18,s=01,&amp;,Bob\">Bob</option>"));
        assertTrue(html.contains("<input type=\"radio\" id=\"f:sl:allCategories:1\" name=\"f:sl:allCategories\" value=\"2\""));
        assertTrue(html.contains("onclick=\"BOBJ_SelectionList_OnPageChange(&quot;f&quot;, &quot;f:sl&quot;, &quot;\\u0026,c,d&quot;, 1); return false;\">1</a>"));
        Object state = list.processSaveState(h.context);
        Matcher options = Pattern.compile("<option value=\"([^\"]*)\"").matcher(html);
        List<String> values = new ArrayList<String>();
        while (options.find()) values.add(jsEscape(options.group(1)));

        // The user moves A&B to the selected list, picks the second category and the second page
        h = request("f:sl", "f:sl", "f:sl:allCategories", "2", "f:sl:search", "bo",
                    "f:sl:availableItems", values.get(1), "f:sl:selectedItems", values.get(2) + "&" + values.get(0),
                    "f:sl:newPageString", "&,c,d", "f:sl:newPageNumber", "1", "f:sl:actionToInvoke", "pageChange");
        list = selectionList(h, bean);
        list.processRestoreState(h.context, state);
        list.processDecodes(h.context);
        list.processValidators(h.context);
        h.root.processApplication(h.context);
        assertEquals("[setCategoryMask[2], setAvailableObjects[[1/18/s=1/null/Bob]], "
                     + "setSelectedObjects[[2/3/s/v/C, 1/17/null/x,y/A&B]], onPageChangeAction[jump, null/c/d, 1]]", calls.toString());

        // An item with an empty text, and a page with an empty end, as the page sends them back
        calls.clear();
        h = request("f:sl", "f:sl", "f:sl:availableItems", jsEscape("1,19,&,&,"), "f:sl:newPageString", "&,c,",
                    "f:sl:newPageNumber", "1", "f:sl:actionToInvoke", "pageChange");
        list = selectionList(h, bean);
        list.processRestoreState(h.context, state);
        list.processDecodes(h.context);
        list.processValidators(h.context);
        h.root.processApplication(h.context);
        assertEquals("[setCategoryMask[1], setAvailableObjects[[1/19/null/null/]], onPageChangeAction[jump, null/c/, 1]]", calls.toString());
    }

    private static final ServerGroupList GROUPS = new ServerGroupList();

    private static UISelectServer selectServer(FacesHarness h, ValueBinding choice, ValueBinding group)
    {
        return selectServer(h, Arrays.asList(GROUPS.new ServerGroup("Night <batch>", 7), GROUPS.new ServerGroup("Day", 8)), choice, group);
    }

    private static UISelectServer selectServer(FacesHarness h, List<?> groups, ValueBinding choice, ValueBinding group)
    {
        UISelectServer select = (UISelectServer) h.application.createComponent("com.torvevia.webutil.jsf.controls.SelectServer");
        select.setId("ss");
        h.form.getChildren().add(select);
        select.setValueBinding("serverGroupList", FacesHarness.binding(groups));
        select.setValueBinding("serverGroupChoice", choice);
        select.setValueBinding("selectedServerGroup", group);
        select.setRequired(true);
        return select;
    }

    /** C3 as a page joins it: the server groups of the server by name in the dropdowns; a posted one of them is taken. */
    @Test
    public void selectServerOfTheServersGroups() throws Exception
    {
        ServerGroupList list = new ServerGroupList();
        list.init(Web.store(Web.logon("ann", "pw")));
        ValueBinding choice = FacesHarness.binding(null);
        ValueBinding group = FacesHarness.binding(null);
        FacesHarness h = request();
        selectServer(h, list.getServerGroups(), choice, group).encodeAll(h.context);
        assertTrue(h.out.toString().contains("id=\"f:ss_dropdownList1\" disabled=\"disabled\">\n\t\t\t<option value=\"51\">East</option>\n\t\t\t<option value=\"50\">West</option>"));
        h = request("f:ss", "1", "f:ss_dropdownList1", "50");
        UISelectServer select = selectServer(h, list.getServerGroups(), choice, group);
        select.processDecodes(h.context);
        select.processValidators(h.context);
        select.processUpdates(h.context);
        assertTrue(select.isValid());
        assertEquals(Integer.valueOf(50), group.getValue(h.context));
    }

    @Test
    public void selectServer() throws Exception
    {
        ValueBinding choice = FacesHarness.binding(Integer.valueOf(1));
        ValueBinding group = FacesHarness.binding(Integer.valueOf(7));
        FacesHarness h = request();
        selectServer(h, choice, group).encodeAll(h.context);
        String html = h.out.toString();
        assertTrue(html.contains("function onServerRadioClicked(rad)"));
        assertTrue(html.contains("<input type=\"radio\" checked=\"checked\" name=\"f:ss\" id=\"f:ss_1\" value=\"1\" onclick=\"onServerRadioClicked(this);\" />"));
        assertTrue(html.contains("<select name=\"f:ss_dropdownList1\" id=\"f:ss_dropdownList1\">\n\t\t\t<option value=\"7\" selected=\"selected\">Night &lt;batch&gt;</option>"));
        assertTrue(html.contains("<select name=\"f:ss_dropdownList2\" id=\"f:ss_dropdownList2\" disabled=\"disabled\">"));
        assertTrue(html.contains("<label>Only use servers of this server group</label>"));

        // Posted: the third choice with the second group of its list
        h = request("f:ss", "2", "f:ss_dropdownList2", "8");
        UISelectServer select = selectServer(h, choice, group);
        select.processDecodes(h.context);
        select.processValidators(h.context);
        select.processUpdates(h.context);
        assertTrue(select.isValid());
        assertEquals(Integer.valueOf(2), choice.getValue(h.context));
        assertEquals(Integer.valueOf(8), group.getValue(h.context));

        // A group not in the list, and no choice at all, are refused with the bundle's messages
        h = request("f:ss", "1", "f:ss_dropdownList1", "99");
        select = selectServer(h, choice, group);
        select.processDecodes(h.context);
        select.processValidators(h.context);
        assertFalse(select.isValid());
        assertEquals("Choose a server group from the list.", ((FacesMessage) h.context.getMessages("f:ss").next()).getSummary());
        h = request("f:x", "");
        select = selectServer(h, choice, group);
        select.processDecodes(h.context);
        select.processValidators(h.context);
        assertEquals("Choose which servers to use.", ((FacesMessage) h.context.getMessages("f:ss").next()).getSummary());
        assertEquals(Integer.valueOf(2), choice.getValue(h.context));
    }

    @Test
    public void errorMessage() throws Exception
    {
        FacesHarness h = request("BOBJ_ERRORMESSAGE_ERRTEXT", "Saving <failed>");
        UIComponent error = h.create("com.torvevia.webutil.jsf.controls.ErrorMessage", "err", h.form);
        error.getAttributes().put("style", "color: red");
        HtmlMessages messages = new HtmlMessages();
        messages.setId("msgs");
        messages.setLayout("table");
        error.getChildren().add(messages);
        error.encodeAll(h.context);
        String html = h.out.toString();
        FacesHarness.assertScriptDefinesCalls(html, "BOBJ_ErrorMessage_\\w+");
        assertTrue(html.contains("<div id=\"f:err:region\" style=\"display:none; visibility:hidden;color: red\"><div id=\"f:err\">"
                                 + "<table id=\"f:msgs\"><tr><td>\tSaving &lt;failed&gt; </td></tr></table></div></div>"));
        assertTrue(html.contains("if (document.getElementById(\"f:msgs\") && document.getElementById(\"f:msgs\").rows.length > 0)\n"
                                 + "BOBJ_ErrorMessage_ShowControl(document.getElementById(\"f:err:region\"));"));

        // The redirect helper posts the message to a page, where the control shows it as above
        h = request();
        UIErrorMessage.redirectToUrlWithErrorMessage(h.context, "next.faces", "Saving <failed>");
        assertTrue(h.web.body().contains("<form id='BOBJ_ErrorMessage_ErrorForm' action=\"next.faces\" method='post'>\n"
                                 + "<input type='hidden' name=\"BOBJ_ERRORMESSAGE_ERRTEXT\" value=\"Saving &lt;failed&gt;\">"));
        assertTrue(h.context.getResponseComplete());
    }

    @Test
    public void extendingForms() throws Exception
    {
        FacesHarness h = request("a", "1 2", "z", "9");
        UIComponent extending = h.create("com.torvevia.webutil.jsf.controls.ExtendingForm", "ext", h.form);
        extending.getAttributes().put("paramsToKeep", "a, b");
        UIParameter param = new UIParameter();
        param.setName("c");
        param.setValue("3");
        extending.getChildren().add(param);
        extending.encodeAll(h.context);
        assertEquals("<script type=\"text/javascript\">document.getElementById(\"f\").action = \"page.faces?a=1+2\\u0026c=3\";</script>", h.out.toString());
        // On the next post the restored form keeps the same parameters
        Object state = extending.saveState(h.context);
        h = request("a", "1 2", "z", "9");
        extending = h.create("com.torvevia.webutil.jsf.controls.ExtendingForm", "ext", h.form);
        extending.restoreState(h.context, state);
        extending.encodeAll(h.context);
        assertTrue(h.out.toString().contains(".action = \"page.faces?a=1+2\";"));
        h = request("a", "1");
        extending = h.create("com.torvevia.webutil.jsf.controls.ExtendingForm", "ext", h.form);
        extending.getAttributes().put("paramsToKeep", "*");
        extending.encodeAll(h.context);
        assertTrue(h.out.toString().contains(".action = \"\";"));

        // The client-action parameters of the map and the f:param children, as hidden inputs; ses
        // only while the session is not in its cookie, then in the form's action

        h = request("appKind", "app");
        UIComponent carrying = h.create("com.torvevia.webutil.jsf.controls.ClientActionExtendingForm", "caf", h.form);
        Map<String, String> actionParams = new HashMap<String, String>();
        actionParams.put("objIds", "5,6");
        actionParams.put("ACTID", "9");
        actionParams.put("other", "x");
        actionParams.put("ses", "token");
        carrying.setValueBinding("actionParamMap", FacesHarness.binding(actionParams));
        param = new UIParameter();
        param.setName(" ctx ");
        param.setValue("singlepage");
        carrying.getChildren().add(param);
        carrying.encodeAll(h.context);
        String html = h.out.toString();
        for (String input : new String[] {"objIds\" value=\"5,6", "actId\" value=\"9", "ctx\" value=\"singlepage", "ses\" value=\"token"})
        {
            assertTrue(input, html.contains("<INPUT type=\"hidden\" name=\"" + input + "\" >"));
        }
        assertFalse(html.contains("other"));
        assertTrue(html.contains("document.getElementById(\"f\").action = \"page.faces\";"));
        Web web = new Web();
        web.cookies = new Cookie[] {new Cookie("appses", "token")};
        h = new FacesHarness(web, "appKind", "app");
        carrying = h.create("com.torvevia.webutil.jsf.controls.ClientActionExtendingForm", "caf", h.form);
        carrying.setValueBinding("actionParamMap", FacesHarness.binding(actionParams));
        carrying.getAttributes().put("renderAsHiddenInputs", Boolean.FALSE);
        carrying.encodeAll(h.context);
        html = h.out.toString();
        assertTrue(html.startsWith("<script type=\"text/javascript\">document.getElementById(\"f\").action = \"page.faces?"));
        assertTrue(html.contains("objIds=5%2C6&") && html.contains("actId=9&") && !html.contains("ses=") && !html.contains("INPUT"));
    }

    @Test
    public void outputJS() throws Exception
    {
        FacesHarness h = request();
        UIOutputJS output = (UIOutputJS) h.create("com.torvevia.webutil.jsf.controls.OutputJS", "js", h.form);
        output.setValue("show(\"{0}\", {1});");
        for (Object value : new Object[] {"a<b", Integer.valueOf(5)})
        {
            UIParameter param = new UIParameter();
            param.setValue(value);
            output.getChildren().add(param);
        }
        output.encodeAll(h.context);
        assertEquals("show(\"a<b\", 5);", h.out.toString());
    }

    @Test
    public void bypassForm() throws Exception
    {
        FacesHarness h = request();
        UIComponent form = h.application.createComponent("com.torvevia.webutil.jsf.controls.BypassForm");
        Method setProperties = UIComponentTag.class.getDeclaredMethod("setProperties", UIComponent.class);
        setProperties.setAccessible(true);
        setProperties.invoke(new BypassFormTag(), form);
        form.setId("by");
        h.root.getChildren().add(form);
        form.encodeAll(h.context);
        assertTrue(h.out.toString().contains("enctype=\"application/x-www-form-urlencoded\" style=\"display: none\">"));
        assertTrue(h.out.toString().contains("</form><script type=\"text/javascript\">// BypassForm control"));

        h = request("by", "by");
        form = h.application.createComponent("com.torvevia.webutil.jsf.controls.BypassForm");
        setProperties.invoke(new BypassFormTag(), form);
        form.setId("by");
        h.root.getChildren().add(form);
        form.processDecodes(h.context);
        assertTrue(((UIForm) form).isSubmitted());
    }
}
