/* Stand-in for the platform's server (not the vendor's code): the repository service of one session. */
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.exception.SDKServerException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginInfo;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginMgr;
import com.crystaldecisions.sdk.occamgr.internal.IDisposable;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.crystaldecisions.sdk.properties.internal.SDKPropertyBag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Queries answer from the repository: only objects the user may view (right 3, or owner right 3
 * for the owner) are returned, in SI_ID order unless ORDER BY says otherwise. Commits store
 * copies; an object needs the edit right (6, or owner right 6) and a new object the add right
 * (1, or owner right 1) on its parent folder.
 */
public class InfoStore implements IInfoStore {
    private static final String[] ACTION_TYPES = {"OBJ", "GEN", "NEW"};

    private final Repository repo;
    private final int userId;
    private final IDisposable session;
    private int sessionFolderId;

    public InfoStore(Repository repo, int userId, IDisposable session) {
        this.repo = repo;
        this.userId = userId;
        this.session = session;
    }

    private void live() throws SDKException {
        if (session.isDisposed()) {
            throw new SDKException("The session has been logged off");
        }
    }

    public IInfoObjects query(String query) throws SDKException {
        live();
        if (query == null || query.trim().length() == 0) {
            throw new SDKServerException("The query is empty");
        }
        final QueryEngine.Select s = QueryEngine.parse(query);
        QueryEngine.Cond[] filters = new QueryEngine.Cond[ACTION_TYPES.length];
        for (int t = 0; t < ACTION_TYPES.length; t++) {
            String f = s.filters.get("SI_AVAILABLE_" + ACTION_TYPES[t] + "_ACTIONS");
            filters[t] = f == null || f.trim().length() == 0 ? null : QueryEngine.condition(f);
        }
        synchronized (repo) {
            QueryEngine.Eval ev = new QueryEngine.Eval(repo);
            Set<Integer> principals = repo.principals(userId);
            List<Repository.Entry> hits = new ArrayList<Repository.Entry>();
            for (Repository.Entry e : repo.objects.values()) {
                if (s.tables.contains(e.table) && repo.canView(e, userId, principals)
                        && (s.where == null || s.where.test(ev, e.props))) {
                    hits.add(e);
                }
            }
            Collections.sort(hits, new Comparator<Repository.Entry>() {
                public int compare(Repository.Entry a, Repository.Entry b) {
                    for (int i = 0; i < s.orderBy.size(); i++) {
                        int c = QueryEngine.order(QueryEngine.value(a.props, s.orderBy.get(i)),
                                QueryEngine.value(b.props, s.orderBy.get(i)));
                        if (c != 0) {
                            return s.descending.get(i).booleanValue() ? -c : c;
                        }
                    }
                    return 0;
                }
            });
            InfoObjects result = new InfoObjects(this, hits.size());
            for (int i = 0; i < hits.size() && (s.top < 0 || i < s.top); i++) {
                SDKPropertyBag props = Bags.copyBag(hits.get(i).props);
                for (int t = 0; t < ACTION_TYPES.length; t++) {
                    addActions(s, ACTION_TYPES[t], filters[t], ev, principals, props);
                }
                result.add(InfoObject.of(props.getString(PropertyIDs.SI_KIND), props, this, false));
            }
            return result;
        }
    }

    /**
     * Computes SI_AVAILABLE_<type>_ACTIONS and SI_REJECTED_<type>_ACTIONS when selected: arrays
     * of the properties of the client actions and action sets the user may view that match the
     * filter (without a filter: for GEN the row itself when it is one, else all of them). OBJ
     * actions linked to plug-ins (relation Plugin-Action) are available only on objects whose
     * SI_PROGID is the SI_NAME of one of those plug-ins; the others matched are rejected.
     */
    private void addActions(QueryEngine.Select s, String type, QueryEngine.Cond filter, QueryEngine.Eval ev,
            Set<Integer> principals, SDKPropertyBag row) {
        String available = "SI_AVAILABLE_" + type + "_ACTIONS";
        String rejected = "SI_REJECTED_" + type + "_ACTIONS";
        if (s.items == null || !s.items.contains(available) && !s.items.contains(rejected)) {
            return;
        }
        List<SDKPropertyBag> yes = new ArrayList<SDKPropertyBag>();
        List<SDKPropertyBag> no = new ArrayList<SDKPropertyBag>();
        for (Repository.Entry e : repo.objects.values()) {
            String kind = e.props.getString(PropertyIDs.SI_KIND);
            if (!"ClientAction".equals(kind) && !"ClientActionSet".equals(kind) || !repo.canView(e, userId, principals)) {
                continue;
            }
            boolean candidate = filter != null ? filter.test(ev, e.props)
                    : !type.equals("GEN") || e.id() == row.getInt(PropertyIDs.SI_ID);
            if (candidate) {
                (!type.equals("OBJ") || appliesTo(e.id(), row) ? yes : no).add(Bags.copyBag(e.props));
            }
        }
        if (s.items.contains(available)) {
            row.add(available, Bags.array(yes), 0);
        }
        if (s.items.contains(rejected)) {
            row.add(rejected, Bags.array(no), 0);
        }
    }

    private boolean appliesTo(int actionId, SDKPropertyBag row) {
        List<Integer> plugins = repo.related("Plugin-Action", actionId, false);
        for (Integer p : plugins) {
            Repository.Entry plugin = repo.objects.get(p);
            String progId = row.getString("SI_PROGID");
            if (plugin != null && progId != null && progId.equalsIgnoreCase(plugin.props.getString(PropertyIDs.SI_NAME))) {
                return true;
            }
        }
        return plugins.isEmpty();
    }

    public IInfoObjects[] query(String[] queries) throws SDKException {
        IInfoObjects[] result = new IInfoObjects[queries.length];
        for (int i = 0; i < queries.length; i++) {
            result[i] = query(queries[i]);
        }
        return result;
    }

    public void commit(IInfoObjects objects) throws SDKException {
        commit(objects, true);
    }

    /**
     * Stores changed and new objects. With batch, nothing is stored unless every object may be;
     * without, the objects are stored in order up to the first that may not. A refused object
     * gives an SDKServerException whose message ends with "(id - <its id>)".
     */
    public void commit(IInfoObjects objects, boolean batch) throws SDKException {
        List<InfoObject> list = new ArrayList<InfoObject>();
        for (Object o : objects) {
            if (!(o instanceof InfoObject)) {
                throw new SDKException.InvalidArg(o);
            }
            list.add((InfoObject) o);
        }
        store(list, batch);
    }

    void commit(InfoObject o, boolean batch) throws SDKException {
        store(Collections.singletonList(o), batch);
    }

    private void store(List<InfoObject> list, boolean batch) throws SDKException {
        live();
        synchronized (repo) {
            Set<Integer> principals = repo.principals(userId);
            if (batch) {
                for (InfoObject o : list) {
                    check(o, principals);
                }
            }
            for (InfoObject o : list) {
                check(o, principals);
                Repository.Entry e = repo.objects.get(Integer.valueOf(o.getID()));
                if (e == null) {
                    e = new Repository.Entry();
                    e.table = Repository.tableOf(o.getKind());
                    repo.objects.put(Integer.valueOf(o.getID()), e);
                }
                SDKPropertyBag copy = Bags.copyBag(o.props);
                for (IProperty p : copy.all()) {
                    String name = Bags.keyName(p.getID());
                    if (name.startsWith("SI_AVAILABLE_") || name.startsWith("SI_REJECTED_")) {
                        copy.remove(p.getID());
                    }
                }
                Date stamp = repo.stamp();
                copy.setProperty("SI_UPDATE_TS", stamp);
                o.props.setProperty("SI_UPDATE_TS", new Date(stamp.getTime()));
                e.props = copy;
                o.saved();
            }
        }
    }

    private void check(InfoObject o, Set<Integer> principals) throws SDKException {
        Repository.Entry e = repo.objects.get(Integer.valueOf(o.getID()));
        String what = "the object '" + o.getTitle() + "' (id - " + o.getID() + ")";
        if (o.isNew()) {
            Repository.Entry parent = repo.objects.get(Integer.valueOf(o.getParentID()));
            if (parent != null && !repo.hasRight(parent, userId, principals, Repository.RIGHT_ADD)
                    && !repo.hasRight(parent, userId, principals, Repository.OWNER | Repository.RIGHT_ADD)) {
                throw new SDKServerException("You have no right to add objects to the folder of " + what);
            }
        } else if (e == null) {
            throw new SDKServerException("No longer found: " + what);
        } else if (!repo.hasRight(e, userId, principals, Repository.RIGHT_EDIT)
                && !repo.hasRight(e, userId, principals, Repository.OWNER | Repository.RIGHT_EDIT)) {
            throw new SDKServerException("You have no right to edit " + what);
        }
    }

    /** Deletes an object at once; the user needs the edit right on it. */
    public void delete(InfoObject o) throws SDKException {
        live();
        synchronized (repo) {
            if (repo.objects.get(Integer.valueOf(o.getID())) != null) {
                check(o, repo.principals(userId));
                repo.objects.remove(Integer.valueOf(o.getID()));
            }
        }
    }

    boolean checkRight(InfoObject o, int right) throws SDKException {
        live();
        synchronized (repo) {
            Set<Integer> principals = repo.principals(userId);
            Repository.Entry e = repo.objects.get(Integer.valueOf(o.getID()));
            if (e != null && !o.isNew()) {
                return repo.hasRight(e, userId, principals, right);
            }
            IProperty owner = o.props.getProperty("SI_OWNERID");
            return repo.hasRight(o.getParentID(), owner == null ? null : owner.getValue(), null, null, userId, principals, right);
        }
    }

    /** The ids of the children (or parents) of an object in a relation. */
    public List<Integer> relatedIds(String relation, int id, boolean children) {
        synchronized (repo) {
            return repo.related(relation, id, children);
        }
    }

    InfoObject newObject(String kind, String progId) {
        SDKPropertyBag props = new SDKPropertyBag();
        props.add(PropertyIDs.SI_ID, Integer.valueOf(repo.newId()), 0);
        props.add("SI_CUID", newCuid(), 0);
        props.add(PropertyIDs.SI_NAME, "", 0);
        props.add(PropertyIDs.SI_KIND, kind, 0);
        props.add("SI_PROGID", progId, 0);
        props.add("SI_PARENTID", Integer.valueOf(0), 0);
        props.add("SI_OWNERID", Integer.valueOf(userId), 0);
        return InfoObject.of(kind, props, this, true);
    }

    static String newCuid() {
        return "A" + UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    }

    public IInfoObjects newInfoObjectCollection() {
        return new InfoObjects(this, -1);
    }

    public IProperties newPropertyCollection() {
        return new SDKPropertyBag();
    }

    /** Plug-ins by prog id; the kind is the part after the last dot ("CrystalEnterprise.Folder" is "Folder"). */
    public IPluginMgr getPluginMgr() throws SDKException {
        return new IPluginMgr() {
            // Any non-empty prog id gives a plug-in info in this stub, whether or not such a
            // plug-in is installed, and its kind is the text after the last dot; the real SDK
            // looks the prog id up among the installed plug-ins and throws for one it does not
            // know.
            public IPluginInfo getPluginInfo(final String progID) throws SDKException {
                if (progID == null || progID.length() == 0) {
                    throw new SDKException.InvalidArg("progID");
                }
                return new IPluginInfo() {
                    public String getProgID() {
                        return progID;
                    }

                    public String getKind() {
                        return progID.substring(progID.lastIndexOf('.') + 1);
                    }
                };
            }
        };
    }

    /** A folder of this session, created at the first call, where the user may add objects. */
    public synchronized int getSessionFolderID() throws SDKException {
        live();
        if (sessionFolderId == 0) {
            sessionFolderId = repo.newSessionFolder(userId);
        }
        return sessionFolderId;
    }
}
