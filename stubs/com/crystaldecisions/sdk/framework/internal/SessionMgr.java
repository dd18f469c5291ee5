/* Stand-in for the platform's server (not the vendor's code): logon and the sessions of the stand-in repository. */
package com.crystaldecisions.sdk.framework.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.framework.ILanguageMgr;
import com.crystaldecisions.sdk.framework.ISessionMgr;
import com.crystaldecisions.sdk.occa.infostore.internal.Repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Logs users of the repository on (by SI_NAME, any case, and password) and gives sessions back
 * from their tokens while they are live and their repository is the current one.
 */
public class SessionMgr implements ISessionMgr {
    private final Map<String, EnterpriseSession> sessions = new HashMap<String, EnterpriseSession>();

    public synchronized IEnterpriseSession logon(String user, String password) throws SDKException {
        Repository repo = Repository.get();
        Repository.Entry e = repo.logon(user, password);
        if (e == null) {
            throw new SDKException("Logon failed for user " + user);
        }
        EnterpriseSession s = new EnterpriseSession(repo, e.id());
        sessions.put(s.getSerializedSession(), s);
        return s;
    }

    public synchronized IEnterpriseSession getSession(String serializedSession) throws SDKException {
        EnterpriseSession s = sessions.get(serializedSession);
        if (s == null || s.isDisposed() || s.repository() != Repository.get()) {
            throw new SDKException("Invalid or expired session: " + serializedSession);
        }
        return s;
    }

    /** The installed locales are the data file's "locales". */
    public ILanguageMgr getLanguageMgr() throws SDKException {
        final List<Locale> installed = Repository.get().locales;
        return new ILanguageMgr() {
            public List getInstalledLocales() {
                return new ArrayList<Locale>(installed);
            }

            /** The same installed locale, else one of the same language (without country first), else the first installed. */
            public Locale getEffectiveInstalledLocale(Locale locale) {
                Locale sameLanguage = null;
                for (Locale l : installed) {
                    if (l.equals(locale)) {
                        return l;
                    }
                    if (l.getLanguage().equals(locale.getLanguage())
                            && (sameLanguage == null || l.getCountry().length() == 0)) {
                        sameLanguage = l;
                    }
                }
                return sameLanguage != null ? sameLanguage : installed.get(0);
            }
        };
    }
}
