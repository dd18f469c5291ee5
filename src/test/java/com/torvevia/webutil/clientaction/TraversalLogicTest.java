/*
 * Pages a folder query through TraversalLogic and its chain of Index objects. getQueryIndex builds
 * the first index with two objects per page and two pages per index; each index serves its own
 * pages and links to the next and previous ones, and an index survives serialization. Each test
 * reloads the fixture data and logs on again, because tests commit changes to objects.
 */
package com.torvevia.webutil.clientaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.internal.Repository;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** A9: paged queries through TraversalLogic, Index and Page against the stand-in server. */
public class TraversalLogicTest {
    /**
     * Two folders share the name Bravo, so the name order alone is not total and the SI_ID
     * tiebreaker of the index order decides between them.
     */
    private static final String FOLDERS = "SELECT SI_ID, SI_NAME FROM CI_INFOOBJECTS WHERE SI_KIND = 'Folder' ORDER BY SI_NAME";

    private IInfoStore store;

    @Before
    public void logon() throws Exception {
        // Reloaded before every test so the renames and kind changes committed by one test do not
        // reach the next.
        Repository.load("query/data.json");
        store = (IInfoStore) CrystalEnterprise.getSessionMgr().logon("pager", "pw").getService("InfoStore");
    }

    private static String names(IInfoObjects objs) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < objs.size(); i++) {
            sb.append(i > 0 ? "," : "").append(((IInfoObject) objs.get(i)).getTitle());
        }
        return sb.toString();
    }

    /** Every page, from page 1 on, walking from the first index through the next ones. */
    private List pages(Index index) throws Exception {
        // Page numbers run across the whole query, not per index: index 1 serves pages 1 and 2,
        // returns null for 3, and the walk moves on to index 2 with the same page number.
        List pages = new ArrayList();
        int pageNum = 1;
        for (; index != null; index = index.getNext(store)) {
            IInfoObjects objs;
            while ((objs = index.getObjectsByPage(store, pageNum, null)) != null) {
                pages.add(names(objs));
                pageNum++;
            }
        }
        return pages;
    }

    @Test
    public void pagesOfAQueryThroughItsIndexes() throws Exception {
        Query query = new Query(FOLDERS);
        Index first = TraversalLogic.getInstance().getQueryIndex(store, query, 2, 2);
        // Index numbers start at 1.
        assertEquals(1, first.getIndexNum());
        assertTrue(first.getHasNext());
        // The Bravo pair is split across pages 1 and 2; O'Neil starts page 5.
        assertEquals("[Alpha,Bravo, Bravo,Charlie, Delta,Echo, Foxtrot,Golf, O'Neil]", pages(first).toString());
        // getInfoObjects returns the whole result in one list, without paging.
        assertEquals("Alpha,Bravo,Bravo,Charlie,Delta,Echo,Foxtrot,Golf,O'Neil",
                names(TraversalLogic.getInstance().getInfoObjects(store, query)));

        Index second = first.getNext(store);
        Index third = second.getNext(store);
        assertEquals(3, third.getIndexNum());
        assertTrue(third.getHasPrev());
        assertFalse(third.getHasNext());
        assertNull(third.getNext(store));
        // Page 2 belongs to the first index, so the second index returns null for it.
        assertNull(second.getObjectsByPage(store, 2, null));

        // Serialized and parsed back, the index and the ones before it still give their pages.
        Index parsed = Index.parseSerialized(third.getSerialized());
        IntHolder pageNum = new IntHolder();
        // The IntHolder receives the page number actually served, here the requested 5.
        assertEquals("O'Neil", names(parsed.getObjectsByPage(store, 5, pageNum)));
        assertEquals(5, pageNum.get());
        // A parsed index can still walk back: its previous index serves page 3.
        assertEquals("Delta,Echo", names(parsed.getPrev(store).getObjectsByPage(store, 3, null)));
    }

    /**
     * A paging walk that never reaches a null page or index would loop forever; the timeout turns
     * that into a failure.
     */
    @Test(timeout = 10000)
    public void descendingOrderAndWhereClauseWithOrAndQuotedKeywords() throws Exception {
        // Ten matches, with Hotel from the FavoritesFolder kind, giving five pages in descending
        // name order.
        Query query = new Query("SELECT SI_ID, SI_NAME FROM CI_INFOOBJECTS"
                + " WHERE SI_KIND = 'Folder' OR SI_KIND = 'FavoritesFolder' OR SI_NAME = 'a from b order by c' order by SI_NAME desc");
        Index first = TraversalLogic.getInstance().getQueryIndex(store, query, 2, 2);
        // The Bravo pair is split across indexes 2 and 3.
        assertEquals("[O'Neil,Hotel, Golf,Foxtrot, Echo,Delta, Charlie,Bravo, Bravo,Alpha]", pages(first).toString());
    }

    @Test
    public void pageRebuildsItsIndexWhenTheDataChanged() throws Exception {
        Index first = TraversalLogic.getInstance().getQueryIndex(store, new Query(FOLDERS), 2, 2);
        Index second = first.getNext(store);

        // Alpha becomes "Easy": page 3 (Delta,Echo) no longer ends where it did.
        IInfoObjects objs = store.query("SELECT SI_ID, SI_NAME FROM CI_INFOOBJECTS WHERE SI_ID = 102");
        ((IInfoObject) objs.get(0)).setTitle("Easy");
        store.commit(objs);

        IntHolder pageNum = new IntHolder();
        // The second index rebuilds itself and serves page 3 from the new order, reporting page
        // number 3.
        assertEquals("Easy,Echo", names(second.getObjectsByPage(store, 3, pageNum)));
        assertEquals(3, pageNum.get());
        // The first index, reached back through the rebuilt one, also reflects the rename.
        assertEquals("Bravo,Bravo", names(second.getPrev(store).getObjectsByPage(store, 1, null)));
        assertEquals("[Bravo,Bravo, Charlie,Delta, Easy,Echo, Foxtrot,Golf, O'Neil]",
                pages(TraversalLogic.getInstance().getQueryIndex(store, new Query(FOLDERS), 2, 2)).toString());

        // With the object of the last index gone, its page falls back to the last page there is.
        Index third = second.getNext(store);
        objs = store.query("SELECT SI_ID, SI_KIND FROM CI_INFOOBJECTS WHERE SI_ID = 106");
        ((IInfoObject) objs.get(0)).properties().setProperty("SI_KIND", "CrystalReport");
        store.commit(objs);
        assertEquals("Foxtrot,Golf", names(third.getObjectsByPage(store, 5, pageNum)));
        // Page 5 no longer exists, so the last existing page, 4, is served and its number is
        // reported through pageNum.
        assertEquals(4, pageNum.get());
    }
}
