package example;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.calendar.ICalendar;
import com.torvevia.webutil.ClientUtils;
import com.torvevia.webutil.clientaction.ActionHelper;
import com.torvevia.webutil.jsf.JSFUtils;
import com.torvevia.webutil.jsf.controls.components.UICalendar;
import com.torvevia.webutil.jsf.controls.validators.PasswordValidator;
import com.torvevia.webutil.jsf.model.BasicPageBean;
import com.torvevia.webutil.jsf.model.InfoObjectCalendarModel;
import com.torvevia.webutil.jsf.model.PrincipalSelectionListBean;
import com.torvevia.webutil.jsf.model.ServerGroupList;

import java.io.Serializable;

import javax.faces.component.UIComponent;
import javax.faces.component.html.HtmlInputSecret;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

/** Session bean of controls.jsp: the models that the library's controls are bound to, set up as the library asks. */
public class ControlsBean implements Serializable {
    private static final String CALENDAR_QUERY = "SELECT * FROM CI_SYSTEMOBJECTS WHERE SI_KIND = 'Calendar'";
    private static final String BUNDLE = "example.Messages";

    private final PrincipalSelectionListBean principals = new PrincipalSelectionListBean() {
        protected int getNumberOfObjectPerPage() { return 4; }   // small pages, so that the example's few principals page
    };
    private final ServerGroupList serverGroups = new ServerGroupList();
    private Integer serverGroupChoice = Integer.valueOf(0);
    private Integer serverGroup = Integer.valueOf(0);

    public ControlsBean() throws SDKException {
        principals.initVolatile(JSFUtils.getLocale(), store());
        principals.init();
        serverGroups.init(store());
    }

    /** The selection list bean keeps no store between requests: it gets this request's one. */
    public PrincipalSelectionListBean getPrincipals() throws SDKException {
        principals.initVolatile(JSFUtils.getLocale(), store());
        return principals;
    }

    public ServerGroupList getServerGroups() { return serverGroups; }
    /** The calendar as saved, for each view that shows it: the view keeps this model for the days posted to it. */
    public InfoObjectCalendarModel getCalendar() throws SDKException {
        return new InfoObjectCalendarModel((ICalendar) store().query(CALENDAR_QUERY).get(0), JSFUtils.getLocale());
    }
    public Integer getServerGroupChoice() { return serverGroupChoice; }
    public void setServerGroupChoice(Integer choice) { serverGroupChoice = choice; }
    public Integer getServerGroup() { return serverGroup; }
    public void setServerGroup(Integer group) { serverGroup = group; }

    /** Validator of both password fields of the form: they must match. */
    public void checkPasswords(FacesContext context, UIComponent component, Object value) {
        new PasswordValidator((HtmlInputSecret) component.findComponent("password"),
                (HtmlInputSecret) component.findComponent("confirm"), BUNDLE, "passwordsDiffer").validate(context, component, value);
    }

    /** Writes the days marked and unmarked on the calendar control (held by the view's model) to the calendar object. */
    public String apply() {
        try {
            IInfoObjects calendars = store().query(CALENDAR_QUERY);
            UICalendar control = (UICalendar) FacesContext.getCurrentInstance().getViewRoot().findComponent("controls:calendar");
            ((InfoObjectCalendarModel) control.getModel()).updateAndApplyChanges((ICalendar) calendars.get(0));
            store().commit(calendars);
            BasicPageBean.createInfoMessage(ClientUtils.getBundle(BUNDLE, JSFUtils.getLocale()).getString("saved"));
        } catch (SDKException e) {
            BasicPageBean.createErrorMessage(e.getMessage(JSFUtils.getLocale()));
        }
        return null;
    }

    private static IInfoStore store() throws SDKException {
        HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
        return ClientUtils.getInfoStore(ActionHelper.getEnterpriseSession(request));
    }
}
