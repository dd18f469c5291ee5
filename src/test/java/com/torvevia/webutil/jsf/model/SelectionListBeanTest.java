/*
 * Tests the selection list beans for principals and for user aliases, read from ann's info store.
 * A bean is set up in a fixed order: initVolatile with locale and store, then init, then the init
 * settings. The test then reads categories and available and selected items, and fires the page,
 * category, search and clear actions a list component would. The texts helper turns item lists
 * into one string so a whole list can be compared at once.
 */
package com.torvevia.webutil.jsf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.torvevia.webutil.jsf.Web;
import com.torvevia.webutil.jsf.model.ISelectionListBean.IObjectItem;
import com.torvevia.webutil.jsf.model.ISelectionListBean.PagingOperation;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.faces.context.FacesContext;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** C2: the selection list's beans of principals and of user aliases, against the stand-in server. */
public class SelectionListBeanTest {
    /**
     * A new logon is made before each test; the last test logs this session off to make the bean's
     * next query fail.
     */
    IEnterpriseSession session;
    IInfoStore store;

    @Before
    public void start() throws Exception {
        Web.start();
        session = CrystalEnterprise.getSessionMgr().logon("ann", "pw");
        store = (IInfoStore) session.getService("InfoStore");
    }

    @AfterClass
    public static void stop() { Web.stop(); }

    /** The texts of object items, or of category items. */
    static String texts(List items) {
        StringBuilder b = new StringBuilder();
        // Object items give their text and every other item is cast to a category item as
        // "mask=text", so a list holding anything else would throw ClassCastException.
        for (Iterator i = items.iterator(); i.hasNext();) {
            Object item = i.next();
            b.append(b.length() > 0 ? "|" : "").append(item instanceof IObjectItem ? ((IObjectItem) item).getText()
                    : ((ISelectionListBean.ICategoryItem) item).getMask() + "=" + ((ISelectionListBean.ICategoryItem) item).getText());
        }
        return b.toString();
    }

    @Test
    public void principalsArePickedByCategorySearchAndPage() throws Exception {
        // Pages of two spread the six principals left after the selection over three pages.
        PrincipalSelectionListBean bean = new PrincipalSelectionListBean() {
            protected int getNumberOfObjectPerPage() { return 2; }
        };
        bean.initVolatile(Locale.ENGLISH, store);
        bean.init();
        // Principal 13 is selected before anything is listed, so it shows among the selected
        // objects and never among the available ones.
        bean.initSelectedPrincipals(Collections.singleton(Integer.valueOf(13)));
        // The mask of "All" is 3, the two other masks 1 and 2 together.
        assertEquals("3=All|1=User groups|2=Users", texts(bean.getAllCategories()));
        assertEquals("ann - Ann Lee", texts(bean.getSelectedObjects()));
        assertEquals(PrincipalSelectionListBean.CAT_USERS, ((IObjectItem) bean.getSelectedObjects().get(0)).getCategory());

        // pages of two, by name: the selected principal is not available
        assertEquals(3, bean.getCategoryMask());
        assertEquals("Administrator|Administrators", texts(bean.getAvailableObjects()));
        assertNull(bean.getPageIndex().getPreviousPage());
        // Pages are counted from zero: the first next step goes to index 1, the second to 2, where
        // getNextPage is null.
        bean.onPageChangeAction(PagingOperation.OP_NEXT_PAGE, bean.getPageIndex().getNextPage(), 1);
        assertEquals("bob|Doe, Jane", texts(bean.getAvailableObjects()));
        bean.onPageChangeAction(PagingOperation.OP_NEXT_PAGE, bean.getPageIndex().getNextPage(), 2);
        assertEquals("Doe, John|Everyone", texts(bean.getAvailableObjects()));
        assertNull(bean.getPageIndex().getNextPage());
        bean.onPageChangeAction(PagingOperation.OP_PREVIOUS_PAGE, bean.getPageIndex().getPreviousPage(), 1);
        assertEquals("bob|Doe, Jane", texts(bean.getAvailableObjects()));

        // the component passes the category to the bean before it tells of the change
        bean.setCategoryMask(PrincipalSelectionListBean.CAT_GROUPS);
        bean.onCategoryChangeAction(PrincipalSelectionListBean.CAT_GROUPS);
        assertEquals("Administrators|Everyone", texts(bean.getAvailableObjects()));
        bean.setCategoryMask(PrincipalSelectionListBean.CAT_USERS);
        // The search "DOE" finds "Doe, Jane" and "Doe, John", so matching ignores case.
        bean.onSearchAction("DOE");
        assertEquals("Doe, Jane|Doe, John", texts(bean.getAvailableObjects()));

        // what the user moved over becomes the selection, and is no longer available
        bean.setSelectedObjects(bean.getAvailableObjects().subList(0, 1));
        bean.onClearSearchAction();
        assertEquals("Doe, Jane", texts(bean.getSelectedObjects()));
        assertEquals("Administrator|ann - Ann Lee", texts(bean.getAvailableObjects()));
    }

    @Test
    public void userAliasesAreListedPerUserLeavingOutTheSelectedOnes() throws Exception {
        UserAliasSelectionListBean bean = new UserAliasSelectionListBean();
        bean.initVolatile(Locale.ENGLISH, store);
        bean.init();
        // The alias bean offers no categories at all.
        assertEquals(Collections.EMPTY_LIST, bean.getAllCategories());
        List available = bean.getAvailableObjects();
        // Each alias is shown as "(user name) alias"; its id is the user's, 13 for ann, and its
        // sub id is the alias itself.
        assertEquals("(ann) secEnterprise:ann|(ann) secLDAP:Lee, Ann|(bob) secEnterprise:bob|(Doe, Jane) secEnterprise:jane", texts(available));
        IObjectItem ldap = (IObjectItem) available.get(1);
        assertEquals(13, ldap.getId());
        assertEquals("secLDAP:Lee, Ann", ldap.getSubId());

        bean.setSelectedObjects(Arrays.asList(ldap));
        // The selected LDAP alias drops out of the search results, while ann's other alias stays.
        bean.onSearchAction("a");
        assertEquals("(ann) secEnterprise:ann|(Doe, Jane) secEnterprise:jane", texts(bean.getAvailableObjects()));
        // Excluding user 14 removes the alias "jane", and the exclusion holds once the search is
        // cleared.
        bean.initExcludedAvailableUsers(Collections.singleton(Integer.valueOf(14)));
        bean.onClearSearchAction();
        assertEquals("(ann) secEnterprise:ann|(bob) secEnterprise:bob", texts(bean.getAvailableObjects()));
    }

    @Test
    public void categoriesAreCheckedAndAFailedQueryIsShownAsAMessage() throws Exception {
        PrincipalSelectionListBean bean = new PrincipalSelectionListBean();
        try {
            // A default mask outside the allowed categories is refused, and so is the unknown
            // category 4.
            bean.initAllCategories(Arrays.asList(Integer.valueOf(1), Integer.valueOf(2)), 3);
            fail("default outside the categories");
        } catch (IllegalArgumentException e) {
        }
        try {
            bean.initAllCategories(Arrays.asList(Integer.valueOf(1), Integer.valueOf(4)), 1);
            fail("unknown category");
        } catch (IllegalArgumentException e) {
        }
        bean.initAllCategories(Arrays.asList(Integer.valueOf(2)), 2);
        bean.initVolatile(Locale.GERMAN, store);
        bean.init();
        // Excluding principals 12 and 15 leaves three users available.
        bean.initExcludedAvailablePrincipals(Arrays.asList(Integer.valueOf(12), Integer.valueOf(15)));
        assertEquals("2=Users", texts(bean.getAllCategories()));
        assertEquals("ann - Ann Lee|Doe, Jane|Doe, John", texts(bean.getAvailableObjects()));
        bean.initSingleSelection(true);
        // In single-selection mode the chosen principal stays in the available list.
        bean.setSelectedObjects(bean.getAvailableObjects().subList(0, 1));
        // "%" finds nothing, so it is not a match-all pattern, while "n" finds all three.
        bean.onSearchAction("%");
        assertEquals("", texts(bean.getAvailableObjects()));
        bean.onSearchAction("n");
        assertEquals("ann - Ann Lee|Doe, Jane|Doe, John", texts(bean.getAvailableObjects()));

        // A faces context is set up first so the failed query's message has somewhere to go.
        FacesContext fc = new Web().get("/jsp/pick.faces");
        session.logoff();
        // After logoff the query fails: the available list is empty and the message starts with
        // the fixed 56-character text.
        bean.onClearSearchAction();
        assertEquals("", texts(bean.getAvailableObjects()));
        assertEquals("The objects could not be retrieved from the repository: ", Web.messages(fc).substring(0, 56));
    }
}
