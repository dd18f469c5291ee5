/* Stand-in for the platform's server (not the vendor's code): the in-memory repository, loaded from a JSON file. */
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.crystaldecisions.sdk.properties.internal.SDKPropertyBag;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The objects, relations, rights and installed locales of the stand-in server. The data file is
 * named by the system property {@code standin.data} (default {@code example/data.json}) and read
 * at the first {@link #get()}; {@link #load(String)} replaces the repository with another file
 * (sessions of the former one end). See stubs/README.md for the format.
 */
public final class Repository {
    static final String INFO = "CI_INFOOBJECTS";
    static final String SYSTEM = "CI_SYSTEMOBJECTS";
    static final String APP = "CI_APPOBJECTS";
    static final int RIGHT_ADD = 1;
    static final int RIGHT_VIEW = 3;
    static final int RIGHT_EDIT = 6;
    /** Marks an owner right: the right that the owner of the object holds. */
    static final int OWNER = 0x20000000;

    /** Relations whose children the parent objects list in a property. */
    private static final String[][] RELATION_PROPERTIES = {
        {"Application-Action", "SI_APPLICATION_ACTIONS"},
        {"ActionUsage-Action", "SI_USAGE_ACTIONS"},
        {"Container-ActionUsage", "SI_CONTAINER_USAGES"},
        {"Plugin-Action", "SI_PLUGIN_ACTIONS"}};

    private static Repository current;

    /** One stored object. */
    public static final class Entry {
        SDKPropertyBag props;
        String table;
        /** Principal id to right ids, or null when the rights come from the parent. */
        Map<Integer, Set<Integer>> rights;
        Set<Integer> ownerRights;
        String password;
        public String locale;
        public String preferredViewingLocale;
        public String timeZone;

        public int id() {
            return props.getInt(PropertyIDs.SI_ID);
        }
    }

    public final TreeMap<Integer, Entry> objects = new TreeMap<Integer, Entry>();
    /** Relation name to [parent id, child id] pairs. */
    final Map<String, List<int[]>> relations = new LinkedHashMap<String, List<int[]>>();
    public final List<Locale> locales = new ArrayList<Locale>();
    private Map<Integer, Set<Integer>> defaultRights = new HashMap<Integer, Set<Integer>>();
    private Set<Integer> defaultOwnerRights = new HashSet<Integer>();
    private int nextId;
    private long lastStamp;

    /** The current repository, read from the file named by {@code standin.data} at the first call. */
    public static synchronized Repository get() {
        if (current == null) {
            current = read(System.getProperty("standin.data", "example/data.json"));
        }
        return current;
    }

    /**
     * Replaces the current repository with the data of the given file (a file path, else a
     * class-path resource). Sessions of the former repository end.
     */
    public static synchronized void load(String path) {
        current = read(path);
    }

    private static Repository read(String path) {
        try {
            InputStream in;
            File f = new File(path);
            if (f.isFile()) {
                in = new FileInputStream(f);
            } else {
                in = Repository.class.getClassLoader().getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
                if (in == null) {
                    throw new IllegalArgumentException("Stand-in data file not found: " + path);
                }
            }
            try {
                return new Repository(JsonParser.parseReader(new InputStreamReader(in, "UTF-8")).getAsJsonObject());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read stand-in data file " + path, e);
        }
    }

    private Repository(JsonObject data) {
        for (Map.Entry<String, JsonElement> top : data.entrySet()) {
            String key = top.getKey();
            if (key.equals("locales")) {
                for (JsonElement l : top.getValue().getAsJsonArray()) {
                    locales.add(locale(l.getAsString()));
                }
            } else if (key.equals("rights")) {
                defaultOwnerRights = readRights(top.getValue().getAsJsonObject(), defaultRights);
            } else if (key.equals("relations")) {
                for (Map.Entry<String, JsonElement> r : top.getValue().getAsJsonObject().entrySet()) {
                    List<int[]> pairs = new ArrayList<int[]>();
                    for (JsonElement p : r.getValue().getAsJsonArray()) {
                        JsonArray a = p.getAsJsonArray();
                        pairs.add(new int[] {a.get(0).getAsInt(), a.get(1).getAsInt()});
                    }
                    relations.put(r.getKey(), pairs);
                }
            } else if (!key.equals("objects")) {
                throw new IllegalArgumentException("Unknown key in stand-in data: " + key);
            }
        }
        if (locales.isEmpty()) {
            locales.add(Locale.ENGLISH);
        }
        Date now = new Date();
        if (data.has("objects")) {
            for (JsonElement o : data.getAsJsonArray("objects")) {
                Entry e = readObject(o.getAsJsonObject(), now);
                objects.put(Integer.valueOf(e.id()), e);
            }
        }
        for (String[] rp : RELATION_PROPERTIES) {
            Map<Integer, List<Integer>> children = new LinkedHashMap<Integer, List<Integer>>();
            for (Entry e : objects.values()) {
                if (e.props.getProperty(rp[1]) != null) {
                    children.put(Integer.valueOf(e.id()), new ArrayList<Integer>());
                }
            }
            List<int[]> pairs = relations.get(rp[0]);
            for (int i = 0; pairs != null && i < pairs.size(); i++) {
                Integer parent = Integer.valueOf(pairs.get(i)[0]);
                if (!children.containsKey(parent)) {
                    children.put(parent, new ArrayList<Integer>());
                }
                children.get(parent).add(Integer.valueOf(pairs.get(i)[1]));
            }
            for (Map.Entry<Integer, List<Integer>> c : children.entrySet()) {
                Entry e = objects.get(c.getKey());
                if (e != null) {
                    e.props.add(rp[1], Bags.array(c.getValue()), 0);
                }
            }
        }
        nextId = objects.isEmpty() ? 1000 : Math.max(1000, objects.lastKey().intValue() + 1);
        lastStamp = now.getTime();
    }

    private static Entry readObject(JsonObject o, Date now) {
        Entry e = new Entry();
        e.props = new SDKPropertyBag();
        for (Map.Entry<String, JsonElement> m : o.entrySet()) {
            String key = m.getKey();
            JsonElement v = m.getValue();
            if (key.regionMatches(true, 0, "SI_", 0, 3)) {
                Object value = Bags.fromJson(v);
                if (key.equalsIgnoreCase("SI_UPDATE_TS") && value instanceof Number) {
                    value = new Date(((Number) value).longValue());
                }
                e.props.add(key, value, 0);
            } else if (key.equals("table")) {
                e.table = v.getAsString().toUpperCase();
            } else if (key.equals("rights")) {
                e.rights = new HashMap<Integer, Set<Integer>>();
                e.ownerRights = readRights(v.getAsJsonObject(), e.rights);
            } else if (key.equals("password")) {
                e.password = v.getAsString();
            } else if (key.equals("locale")) {
                e.locale = v.getAsString();
            } else if (key.equals("preferredViewingLocale")) {
                e.preferredViewingLocale = v.getAsString();
            } else if (key.equals("timeZone")) {
                e.timeZone = v.getAsString();
            } else if (key.equals("aliases")) {
                e.props.add("SI_ALIASES", Bags.fromJson(v), 0);
            } else if (key.equals("days")) {
                List<Object> days = new ArrayList<Object>();
                for (JsonElement d : v.getAsJsonArray()) {
                    JsonArray a = d.getAsJsonArray();
                    SDKPropertyBag day = new SDKPropertyBag();
                    for (int i = 0; i < 9; i++) {
                        day.add(String.valueOf(i + 1), Integer.valueOf(a.get(i).getAsInt()), 0);
                    }
                    day.add(PropertyIDs.SI_TOTAL, Integer.valueOf(9), 0);
                    if (a.size() > 9) {
                        day.add("SI_DESCRIPTION", Bags.fromJson(a.get(9)), 0);
                    }
                    days.add(day);
                }
                e.props.add("SI_CALENDAR_DAYS", Bags.array(days), 0);
            } else {
                throw new IllegalArgumentException("Unknown key in stand-in object: " + key);
            }
        }
        if (e.props.getProperty(PropertyIDs.SI_ID) == null) {
            throw new IllegalArgumentException("Stand-in object without SI_ID: " + o);
        }
        if (e.props.getProperty("SI_UPDATE_TS") == null) {
            e.props.add("SI_UPDATE_TS", new Date(now.getTime()), 0);
        }
        if (e.table == null) {
            e.table = tableOf(e.props.getString(PropertyIDs.SI_KIND));
        }
        return e;
    }

    /** Reads {"principal id": [rights], "owner": [rights]}; returns the owner rights. */
    private static Set<Integer> readRights(JsonObject o, Map<Integer, Set<Integer>> into) {
        Set<Integer> owner = new HashSet<Integer>();
        for (Map.Entry<String, JsonElement> m : o.entrySet()) {
            Set<Integer> rights = new HashSet<Integer>();
            for (JsonElement r : m.getValue().getAsJsonArray()) {
                rights.add(Integer.valueOf(r.getAsInt()));
            }
            if (m.getKey().equals("owner")) {
                owner = rights;
            } else {
                into.put(Integer.valueOf(m.getKey()), rights);
            }
        }
        return owner;
    }

    /** The table of a kind: client-action kinds in CI_APPOBJECTS, principals and servers in CI_SYSTEMOBJECTS. */
    static String tableOf(String kind) {
        if ("ClientAction".equals(kind) || "ClientActionSet".equals(kind) || "ClientActionUsage".equals(kind)) {
            return APP;
        }
        if ("User".equals(kind) || "UserGroup".equals(kind) || "ServerGroup".equals(kind) || "Server".equals(kind)) {
            return SYSTEM;
        }
        return INFO;
    }

    public static Locale locale(String s) {
        String[] p = (s + "__").split("_", -1);
        return new Locale(p[0], p[1], p[2]);
    }

    /** The user with this name (any case) and password, or null. */
    public synchronized Entry logon(String name, String password) {
        for (Entry e : objects.values()) {
            if ("User".equals(e.props.getString(PropertyIDs.SI_KIND)) && name != null
                    && name.equalsIgnoreCase(e.props.getString(PropertyIDs.SI_NAME))
                    && (e.password == null ? "" : e.password).equals(password == null ? "" : password)) {
                return e;
            }
        }
        return null;
    }

    synchronized int newId() {
        return nextId++;
    }

    /** A time stamp later than every one given before. */
    synchronized Date stamp() {
        lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
        return new Date(lastStamp);
    }

    /** The user and, recursively, the groups in SI_USERGROUPS. */
    Set<Integer> principals(int userId) {
        Set<Integer> result = new HashSet<Integer>();
        List<Integer> todo = new ArrayList<Integer>();
        todo.add(Integer.valueOf(userId));
        while (!todo.isEmpty()) {
            Integer p = todo.remove(todo.size() - 1);
            if (result.add(p)) {
                Entry e = objects.get(p);
                IProperty groups = e == null ? null : e.props.getProperty(PropertyIDs.SI_USERGROUPS);
                if (groups != null && groups.getValue() instanceof SDKPropertyBag) {
                    SDKPropertyBag g = (SDKPropertyBag) groups.getValue();
                    for (int i = 1; i <= g.getInt(PropertyIDs.SI_TOTAL); i++) {
                        todo.add(Integer.valueOf(g.getInt(String.valueOf(i))));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Whether a user holds a right on an object: its own rights, else those of the nearest
     * parent that has rights, else the file's default rights. An owner right (OWNER | r) holds
     * when the user owns the object and owners hold r.
     */
    boolean hasRight(int parentId, Object ownerId, Map<Integer, Set<Integer>> ownRights, Set<Integer> ownOwnerRights,
            int userId, Set<Integer> principals, int right) {
        Map<Integer, Set<Integer>> rights = ownRights;
        Set<Integer> ownerRights = ownOwnerRights;
        Set<Integer> seen = new HashSet<Integer>();
        while (rights == null) {
            Entry p = objects.get(Integer.valueOf(parentId));
            if (p == null || !seen.add(Integer.valueOf(parentId))) {
                rights = defaultRights;
                ownerRights = defaultOwnerRights;
            } else {
                rights = p.rights;
                ownerRights = p.ownerRights;
                parentId = p.props.getInt("SI_PARENTID");
            }
        }
        if ((right & OWNER) != 0) {
            return ownerId instanceof Number && ((Number) ownerId).intValue() == userId
                    && ownerRights.contains(Integer.valueOf(right & ~OWNER));
        }
        for (Integer p : principals) {
            Set<Integer> r = rights.get(p);
            if (r != null && r.contains(Integer.valueOf(right))) {
                return true;
            }
        }
        return false;
    }

    boolean hasRight(Entry e, int userId, Set<Integer> principals, int right) {
        return hasRight(e.props.getInt("SI_PARENTID"), e.props.getProperty("SI_OWNERID") == null ? null
                : e.props.getProperty("SI_OWNERID").getValue(), e.rights, e.ownerRights, userId, principals, right);
    }

    boolean canView(Entry e, int userId, Set<Integer> principals) {
        return hasRight(e, userId, principals, RIGHT_VIEW) || hasRight(e, userId, principals, OWNER | RIGHT_VIEW);
    }

    /** A folder owned by the user, where the user may add, view and edit (for session objects). */
    synchronized int newSessionFolder(int userId) {
        Entry e = new Entry();
        e.props = new SDKPropertyBag();
        int id = newId();
        e.props.add(PropertyIDs.SI_ID, Integer.valueOf(id), 0);
        e.props.add("SI_CUID", InfoStore.newCuid(), 0);
        e.props.add(PropertyIDs.SI_NAME, "Session folder " + id, 0);
        e.props.add(PropertyIDs.SI_KIND, "Folder", 0);
        e.props.add("SI_PROGID", "CrystalEnterprise.Folder", 0);
        e.props.add("SI_PARENTID", Integer.valueOf(0), 0);
        e.props.add("SI_OWNERID", Integer.valueOf(userId), 0);
        e.props.add("SI_UPDATE_TS", stamp(), 0);
        e.table = SYSTEM;
        e.rights = new HashMap<Integer, Set<Integer>>();
        Set<Integer> all = new HashSet<Integer>();
        all.add(Integer.valueOf(RIGHT_ADD));
        all.add(Integer.valueOf(RIGHT_VIEW));
        all.add(Integer.valueOf(RIGHT_EDIT));
        e.rights.put(Integer.valueOf(userId), all);
        e.ownerRights = all;
        objects.put(Integer.valueOf(id), e);
        return id;
    }

    /** The children (or parents) of an object in a relation, in the data's order. */
    List<Integer> related(String relation, int id, boolean children) {
        List<Integer> result = new ArrayList<Integer>();
        List<int[]> pairs = relations.get(relation);
        for (int i = 0; pairs != null && i < pairs.size(); i++) {
            int[] p = pairs.get(i);
            if (p[children ? 0 : 1] == id) {
                result.add(Integer.valueOf(p[children ? 1 : 0]));
            }
        }
        return result;
    }
}
