/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

/** Property ids of the InfoStore, from the same id space as PropertyIDs. */
public class CePropertyID {
    public static final Integer SI_APPLICATION_OBJECT = PropertyIDs.id("SI_APPLICATION_OBJECT");
    public static final Integer SI_OWNERID = PropertyIDs.id("SI_OWNERID");
    public static final Integer SI_SYSTEM_OBJECT = PropertyIDs.id("SI_SYSTEM_OBJECT");
    public static final Integer SI_UPDATE_TS = PropertyIDs.id("SI_UPDATE_TS");
}
