/*
 * Sets which check applies to each client-action request parameter and registers the checks by
 * parameter name in initialize(). The ID and timestamp validators parse comma-separated lists into
 * unmodifiable lists of Integer or Long, and reject the whole value with null if any part fails to
 * parse. The context parameter goes through a StringOptionValidator built from ActionHelper's
 * context types, and three integer parameters reuse the inherited INTEGER_VALIDATOR. The remaining
 * validators wrap the raw string unchanged.
 */
package com.torvevia.webutil.clientaction;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.webutil.ValidParameter;
import com.torvevia.webutil.ValidatedRequestData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ClientActionValidatedData extends ValidatedRequestData {

    private static final ILogger LOG = LoggerManager.getLogger(ClientActionValidatedData.class);

    private static final long serialVersionUID = 1L;

    /**
     * "12,34" gives [12, 34], with the raw text kept beside the list. "12,x" and "12,,34" each log
     * a warning and return null, because the non-numeric or empty part throws
     * NumberFormatException. String.split drops trailing empty parts, so "12,34," still yields
     * [12, 34].
     */
    private static final Validator OBJID_VALIDATOR = new Validator() {

        private static final long serialVersionUID = 0L;

        public ValidParameter validate(String s) {

            String[] parts = s.split(",");
            List objIDs = new ArrayList();
            for (int i = 0; i < parts.length; i++) {
                String strID = parts[i];
                try {
                    objIDs.add(new Integer(strID));
                } catch (NumberFormatException e) {
                    LOG.warn("InfoObject ID must be a number", e);
                    // Returning here discards the IDs parsed so far, so a single bad entry rejects
                    // the whole parameter.
                    return null;
                }
            }
            return new ValidParameter(Collections.unmodifiableList(objIDs), s);
        }
    };

    private static final Validator SESSION_VALIDATOR = new Validator() {
        private static final long serialVersionUID = 0L;

        // Accepts any value exactly as given; the session ID's format is not checked.
        public ValidParameter validate(String sessionId) {
            return new ValidParameter(sessionId);
        }
    };

    private static final Validator CONTEXT_VALIDATOR = new ValidatedRequestData.StringOptionValidator(ActionHelper.CONTEXT_TYPES.ALL_CONTEXT_TYPES);

    private static final Validator APPSERVICE_VALIDATOR = new Validator() {

        private static final long serialVersionUID = 0L;

        public ValidParameter validate(String appService) {
            return new ValidParameter(appService);
        }
    };

    private static final Validator APPERRBACKURL_VALIDATOR = new Validator() {

        private static final long serialVersionUID = 0L;

        public ValidParameter validate(String appErrorURL) {
            return new ValidParameter(appErrorURL);
        }
    };

    private static final Validator APPKIND_VALIDATOR = new Validator() {
        private static final long serialVersionUID = 0L;

        public ValidParameter validate(String appKind) {
            return new ValidParameter(appKind);
        }
    };

    /**
     * These three aliases all point at the inherited INTEGER_VALIDATOR; the separate names only
     * mark which parameter each one serves.
     */
    private static final Validator TEMPOBJID_VALIDATOR = INTEGER_VALIDATOR;

    private static final Validator ACTIONID_VALIDATOR = INTEGER_VALIDATOR;

    private static final Validator CONTAINERID_VALIDATOR = INTEGER_VALIDATOR;

    /**
     * Splits the value the same way as OBJID_VALIDATOR but parses each part as a Long, so numbers
     * beyond the int range are accepted. For example, 5000000000 would fail as an Integer but
     * parses here.
     */
    private static final Validator TIMESTAMP_VALIDATOR = new Validator() {

        private static final long serialVersionUID = 0L;

        public ValidParameter validate(String s) {

            String[] parts = s.split(",");
            List tss = new ArrayList();
            for (int i = 0; i < parts.length; i++) {
                String strTS = parts[i];
                try {
                    tss.add(new Long(strTS));
                } catch (NumberFormatException e) {
                    LOG.warn("", e);
                    return null;
                }
            }
            return new ValidParameter(Collections.unmodifiableList(tss), s);
        }
    };

    private static final Validator NEWINFOOBJECTKIND_VALIDATOR = new Validator() {
        private static final long serialVersionUID = 0L;

        public ValidParameter validate(String newObjKind) {
            return new ValidParameter(newObjKind);
        }
    };
    private static final Validator USER_PREF_VALIDATOR = new Validator() {
        private static final long serialVersionUID = 0L;

        public ValidParameter validate(String userPref) {
            return new ValidParameter(userPref);
        }
    };

    private static final Validator LOCALE_VALIDATOR = new Validator() {
        private static final long serialVersionUID = 0L;

        public ValidParameter validate(String locale) {
            return new ValidParameter(locale);
        }
    };

    private static final Validator PVL_VALIDATOR = new Validator() {
        private static final long serialVersionUID = 0L;

        public ValidParameter validate(String pvl) {
            return new ValidParameter(pvl);
        }
    };

    public ClientActionValidatedData(HttpServletRequest request) {
        super(request);
    }

    /**
     * Parameter names differ from the constant names, for example deltaId uses TEMPOBJID_VALIDATOR
     * and appCtxData uses APPERRBACKURL_VALIDATOR. Match by this table when adding or renaming a
     * parameter.
     */
    public void initialize() {
        attachValidator("objIds", OBJID_VALIDATOR);
        attachValidator("ses", SESSION_VALIDATOR);
        attachValidator("ctx", CONTEXT_VALIDATOR);
        attachValidator("appKind", APPKIND_VALIDATOR);
        attachValidator("deltaId", TEMPOBJID_VALIDATOR);
        attachValidator("service", APPSERVICE_VALIDATOR);
        attachValidator("actId", ACTIONID_VALIDATOR);
        attachValidator("appCtxData", APPERRBACKURL_VALIDATOR);
        attachValidator("ts", TIMESTAMP_VALIDATOR);
        attachValidator("containerId", CONTAINERID_VALIDATOR);
        attachValidator("newObjKind", NEWINFOOBJECTKIND_VALIDATOR);
        attachValidator("pref", USER_PREF_VALIDATOR);
        attachValidator("loc", LOCALE_VALIDATOR);
        attachValidator("pvl", PVL_VALIDATOR);

    }

}
