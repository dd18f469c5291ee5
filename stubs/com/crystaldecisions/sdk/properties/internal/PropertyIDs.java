/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.properties.internal;

import java.util.HashMap;
import java.util.Map;

/** Property ids: one Integer per property name, the same for the same name wherever it is asked. */
public class PropertyIDs {
    private static final Map<String, Integer> IDS = new HashMap<String, Integer>();
    private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();

    /** The id of a property name (names are upper-cased). */
    public static synchronized Integer id(String name) {
        String key = name.toUpperCase();
        Integer id = IDS.get(key);
        if (id == null) {
            // Ids are handed out in the order names are first asked for, starting at 0x10000. The
            // constants below run in declaration order, so SI_ID gets 0x10000 and SI_NAME 0x10001,
            // and any other name takes the next free number, which depends on call order. The
            // SDK's own property ids are fixed numbers instead.
            id = Integer.valueOf(0x10000 + IDS.size());
            IDS.put(key, id);
            NAMES.put(id, key);
        }
        return id;
    }

    /** The name of a property id, or null when the id is not one. */
    public static synchronized String name(Object id) {
        return NAMES.get(id);
    }

    public static final Integer SI_ID = id("SI_ID");
    public static final Integer SI_NAME = id("SI_NAME");
    public static final Integer SI_KIND = id("SI_KIND");
    public static final Integer SI_TOTAL = id("SI_TOTAL");
    public static final Integer SI_URL = id("SI_URL");
    public static final Integer SI_TOOLTIP = id("SI_TOOLTIP");
    public static final Integer SI_ICON_URL = id("SI_ICON_URL");
    public static final Integer SI_HELP_URL = id("SI_HELP_URL");
    public static final Integer SI_DISPLAY_NAME = id("SI_DISPLAY_NAME");
    public static final Integer SI_CONTEXT_PATH = id("SI_CONTEXT_PATH");
    public static final Integer SI_BULK_ACTION_ALLOWED = id("SI_BULK_ACTION_ALLOWED");
    public static final Integer SI_STANDALONE_SUPPORTED = id("SI_STANDALONE_SUPPORTED");
    public static final Integer SI_SP_ACTIONSET_SUPPORTED = id("SI_SP_ACTIONSET_SUPPORTED");
    public static final Integer SI_MP_ACTIONSET_SUPPORTED = id("SI_MP_ACTIONSET_SUPPORTED");
    public static final Integer SI_PLUGIN_ACTIONS = id("SI_PLUGIN_ACTIONS");
    public static final Integer SI_IS_VISIBLE = id("SI_IS_VISIBLE");
    public static final Integer SI_IS_TERMINAL = id("SI_IS_TERMINAL");
    public static final Integer SI_ACTION_TYPE = id("SI_ACTION_TYPE");
    public static final Integer SI_PAGE_TYPE = id("SI_PAGE_TYPE");
    public static final Integer SI_ACTION_SEQUENCE_PARAMETERS = id("SI_ACTION_SEQUENCE_PARAMETERS");
    public static final Integer SI_WEB_REQUEST_PARAMETERS = id("SI_WEB_REQUEST_PARAMETERS");
    public static final Integer SI_TYPE = id("SI_TYPE");
    public static final Integer SI_PREVIOUS_ACTION_IN_SET_ID = id("SI_PREVIOUS_ACTION_IN_SET_ID");
    public static final Integer SI_NEXT_ACTION_IN_SET_ID = id("SI_NEXT_ACTION_IN_SET_ID");
    public static final Integer SI_CONTEXT = id("SI_CONTEXT");
    public static final Integer SI_CHILD_ACTION_PROPERTIES = id("SI_CHILD_ACTION_PROPERTIES");
    public static final Integer SI_AVAILABLE_OBJ_ACTIONS = id("SI_AVAILABLE_OBJ_ACTIONS");
    public static final Integer SI_AVAILABLE_GEN_ACTIONS = id("SI_AVAILABLE_GEN_ACTIONS");
    public static final Integer SI_ACTION_SET_PROPERTIES = id("SI_ACTION_SET_PROPERTIES");
    public static final Integer SI_ACTION_ID_SEQUENCE = id("SI_ACTION_ID_SEQUENCE");
    public static final Integer SI_USERGROUPS = id("SI_USERGROUPS");
    public static final Integer SI_USAGE_ACTIONS = id("SI_USAGE_ACTIONS");
    public static final Integer SI_PRIORITY = id("SI_PRIORITY");
    public static final Integer SI_CONTAINER_USAGES = id("SI_CONTAINER_USAGES");
    public static final Integer SI_APPLIED_PROPERTIES = id("SI_APPLIED_PROPERTIES");
    public static final Integer SI_APPLICATION_ACTIONS = id("SI_APPLICATION_ACTIONS");
}
