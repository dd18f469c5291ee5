package com.torvevia.webutil.admin;

import static org.junit.Assert.*;

import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.occa.infostore.internal.Repository;

import org.junit.Test;

public class QueryManagerTest {

    private static final String Q = "SELECT SI_ID FROM CI_INFOOBJECTS";

    /** Queries are kept under their keys; a stored query's MAC is HMAC-SHA1 of its text. */
    @Test
    public void storesQueriesAndMacsThem() throws Exception {
        QueryManager qm = new QueryManager();
        assertNull(qm.addRelationshipQuery(Q, "AcuidR", "7", "Rel", "Folder"));
        assertSame(qm.getRelationshipQuery("AcuidR"), qm.addRelationshipQuery(Q + " WHERE SI_ID=1", "AcuidR", "7", "Rel", "Folder"));

        // The same name and id again get a numbered name; another id keeps the plain name.
        assertEquals("Sec", qm.addSecurityQuery(Q, "Acuid1", "5", "Sec", "User").getName());
        assertEquals("Sec(2)", qm.addSecurityQuery(Q, "Acuid2", "5", "Sec", "User").getName());
        assertEquals("Sec(3)", qm.addSecurityQuery(Q, "Acuid3", "5", "Sec", "User").getName());
        assertEquals("Sec", qm.addSecurityQuery(Q, "Acuid4", "6", "Sec", "User").getName());
        assertEquals("[Sec(2)5, Sec(3)5, Sec5, Sec6]", qm.getSecurityQueries().keySet().toString());
        assertEquals("Acuid2", qm.getSecurityQuery("Sec(2)5").getCUID());

        // HMAC-SHA1 with the key 01..07, in lower-case hex; the install string is xor-ed into the key.
        String mac = QueryManager.getQueryMAC(qm.getSecurityQuery("Sec5").getQueryString());
        assertEquals("97ef9b74601cff8fdfbd86d8abca7d1747fe31bf", mac);
        assertEquals("015d5c628fcb1ba3026baa975871b847f0664dad", QueryManager.getQueryMAC(Q, "Abc123XYZ"));
        assertFalse(mac.equals(QueryManager.getQueryMAC(Q + " ")));
    }

    /** The install string is the CUID of the server's object 4 past its first two characters; it changes the MAC. */
    @Test
    public void installStringFromTheServer() throws Exception {
        Repository.load("utils/data.json");
        String install = QueryManager.getInstallString(CrystalEnterprise.getSessionMgr().logon("bob", "b"));
        assertEquals("nstall4key", install);
        assertEquals("5658d0aa4463a7673972c11c5f155b93ad8c8a81", QueryManager.getQueryMAC(Q, install));
    }
}
