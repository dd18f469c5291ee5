/*
 * Checks how Query splits a CMS query string into select properties, table, WHERE and ORDER BY
 * parts, and how it derives an index order that ends in SI_ID. The index order comes with one
 * OrderByInfo per column; infos prints them as "name op", where ascending shows ">" and descending
 * "<".
 */
package com.torvevia.webutil.clientaction;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QueryTest {

    private static String infos(Query q) {
        StringBuffer sb = new StringBuffer();
        Query.OrderByInfo[] infos = q.getOrderByInfos();
        for (int i = 0; i < infos.length; i++) {
            sb.append(i > 0 ? ", " : "").append(infos[i].getPropertyName()).append(' ').append(infos[i].getCompOp());
        }
        return sb.toString();
    }

    @Test
    public void splitsAtKeywordsInAnyCaseOutsideQuotesAndBrackets() {
        // Keywords in mixed case, across a newline and with a double space are still found, while
        // "from" and "order by" inside a quoted literal with doubled quotes stay part of the WHERE
        // text.
        Query q = new Query("select SI_ID, SI_NAME from CI_INFOOBJECTS\nWhere SI_NAME = 'a from ''b'' order by c'"
                + " AND SI_KIND IN ('Folder') Order  By SI_NAME desc");
        assertEquals("SI_ID, SI_NAME", q.getSelectProps());
        assertEquals("CI_INFOOBJECTS", q.getTable());
        assertEquals("SI_NAME = 'a from ''b'' order by c' AND SI_KIND IN ('Folder')", q.getWhereClause());
        assertEquals("SI_NAME desc", q.getOrderClause());

        // The form ActionSequence uses: a quoted query inside the select part, no order.
        q = new Query("SELECT SI_AVAILABLE_OBJ_ACTIONS ( \"SI_ID IN (1) AND CHILDREN ('SI_NAME=''Application-Action''',"
                + " 'SI_KIND=''Where From''')\" )  FROM CI_INFOOBJECTS, CI_APPOBJECTS WHERE SI_ID IN (5)");
        assertEquals("SI_AVAILABLE_OBJ_ACTIONS ( \"SI_ID IN (1) AND CHILDREN ('SI_NAME=''Application-Action''',"
                + " 'SI_KIND=''Where From''')\" )", q.getSelectProps());
        assertEquals("CI_INFOOBJECTS, CI_APPOBJECTS", q.getTable());
        assertEquals("SI_ID IN (5)", q.getWhereClause());
        // With no ORDER BY, the index order is SI_ID alone.
        assertEquals("SI_ID", q.getIndexOrderClause());

        q = new Query("SELECT SI_ID FROM CI_APPOBJECTS");
        assertEquals("CI_APPOBJECTS", q.getTable());
        assertEquals("", q.getWhereClause());
        // A null WHERE in the four-part constructor also reads back as "".
        assertEquals("", new Query("SI_ID", "CI_APPOBJECTS", null, null).getWhereClause());
    }

    @Test
    public void indexOrderEndsInSiIdOnce() {
        Query q = new Query("SI_ID", "CI_INFOOBJECTS", "", null);
        assertEquals("SI_ID", q.getIndexOrderClause());
        assertEquals("SI_ID >", infos(q));

        q = new Query("SI_ID", "CI_INFOOBJECTS", "", "SI_NAME DESC, SI_KIND asc, SI_UPDATE_TS");
        assertEquals("SI_NAME DESC, SI_KIND asc, SI_UPDATE_TS, SI_ID", q.getIndexOrderClause());
        // DESC in any case gives "<"; "asc" and a column with no direction give ">"; SI_ID is
        // appended last as the tiebreaker.
        assertEquals("SI_NAME <, SI_KIND >, SI_UPDATE_TS >, SI_ID >", infos(q));

        // SI_ID already makes the order total: nothing after it counts, nothing is added.
        q = new Query("SELECT SI_ID FROM CI_INFOOBJECTS ORDER BY SI_KIND, si_id DESC, SI_NAME");
        assertEquals("SI_KIND, si_id DESC", q.getIndexOrderClause());
        assertEquals("SI_KIND >, si_id <", infos(q));
    }
}
