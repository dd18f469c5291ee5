package com.torvevia.webutil.jsf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvevia.webutil.jsf.Web;
import com.torvevia.webutil.jsf.controls.components.UISelectServer;

import java.util.List;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** C3: the server groups of the repository, as the selectServer control lists and takes them. */
public class ServerGroupListTest {
    @Before
    public void start() { Web.start(); }

    @AfterClass
    public static void stop() { Web.stop(); }

    /** A selectServer control bound to the list, after the given choice and dropdown values were posted. */
    static UISelectServer posted(FacesContext fc, final List groups, String choice, String group1, String group2) {
        UISelectServer control = new UISelectServer();
        control.setId("servers");
        control.setRequired(true);
        control.setValueBinding("serverGroupList", new ValueBinding() {
            public Object getValue(FacesContext context) { return groups; }
            public void setValue(FacesContext context, Object value) { }
            public boolean isReadOnly(FacesContext context) { return true; }
            public Class getType(FacesContext context) { return List.class; }
        });
        fc.getViewRoot().getChildren().add(control);
        control.setSubmittedValues(choice, group1, group2);
        control.validate(fc);
        return control;
    }

    @Test
    public void serverGroupsAreListedByNameForTheControl() throws Exception {
        ServerGroupList list = new ServerGroupList();
        list.init(Web.store(Web.logon("ann", "pw")));
        List groups = list.getServerGroups();
        assertEquals(2, groups.size());
        ServerGroupList.ServerGroup east = (ServerGroupList.ServerGroup) groups.get(0);
        assertEquals("East", east.Name);
        assertEquals(51, east.ID);
        assertEquals("West", ((ServerGroupList.ServerGroup) groups.get(1)).Name);

        FacesContext fc = new Web().get("/jsp/servers.faces");
        UISelectServer control = posted(fc, groups, "1", "50", null);
        assertTrue(control.isValid());
        assertEquals(Integer.valueOf(50), control.getSelectedServerGroup());
    }
}
