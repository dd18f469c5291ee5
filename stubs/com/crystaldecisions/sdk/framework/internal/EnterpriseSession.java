/* Stand-in for the platform's server (not the vendor's code): a logged-on session. */
package com.crystaldecisions.sdk.framework.internal;

import com.crystaldecisions.celib.stringhandler.BinToAscii;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoStore;
import com.crystaldecisions.sdk.occa.infostore.internal.Repository;
import com.crystaldecisions.sdk.occa.security.IUserInfo;
import com.crystaldecisions.sdk.occamgr.internal.IDisposable;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A session of one user. Its token is random; its trusted tokens are an HMAC of the inputs and
 * time stamp under a secret of its own. After logoff it is disposed and its services fail.
 */
public class EnterpriseSession implements IEnterpriseSession, IDisposable, IEnterpriseSessionSecurity {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Repository repo;
    private final int userId;
    private final String token;
    private final byte[] secret = new byte[32];
    private final InfoStore infoStore;
    private volatile boolean disposed;

    EnterpriseSession(Repository repo, int userId) {
        this.repo = repo;
        this.userId = userId;
        byte[] t = new byte[16];
        RANDOM.nextBytes(t);
        RANDOM.nextBytes(secret);
        this.token = "standin-" + userId + "-" + BinToAscii.ToAscii(t);
        this.infoStore = new InfoStore(repo, userId, this);
    }

    Repository repository() {
        return repo;
    }

    private void live() throws SDKException {
        if (disposed) {
            throw new SDKException("The session has been logged off");
        }
    }

    public Object getService(String name) throws SDKException {
        live();
        if (!"InfoStore".equalsIgnoreCase(name)) {
            throw new SDKException("Unknown service: " + name);
        }
        return infoStore;
    }

    public Object getService(String server, String name) throws SDKException {
        return getService(name);
    }

    public String getSerializedSession() throws SDKException {
        return token;
    }

    public void logoff() {
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public ISecuritySession getSecuritySession() throws SDKException {
        live();
        return new ISecuritySession() {
            public String getTrustedToken(String[] inputs, String timeStamp) throws SDKException {
                live();
                try {
                    Mac mac = Mac.getInstance("HmacSHA256");
                    mac.init(new SecretKeySpec(secret, "HmacSHA256"));
                    for (int i = 0; inputs != null && i < inputs.length; i++) {
                        mac.update((inputs[i] + "\u0000").getBytes("UTF-8"));
                    }
                    return BinToAscii.ToAscii(mac.doFinal(String.valueOf(timeStamp).getBytes("UTF-8")));
                } catch (Exception e) {
                    throw new SDKException.EncryptionError(e);
                }
            }
        };
    }

    /** The user's id, locale, preferred viewing locale and time zone, read from the user object. */
    public IUserInfo getUserInfo() throws SDKException {
        live();
        return new IUserInfo() {
            private Repository.Entry user() throws SDKException {
                Repository.Entry e;
                synchronized (repo) {
                    e = repo.objects.get(Integer.valueOf(userId));
                }
                if (e == null) {
                    throw new SDKException.ObjectNotFound(Integer.valueOf(userId));
                }
                return e;
            }

            public int getUserID() {
                return userId;
            }

            /** The user's locale, or the first installed locale when the user has none. */
            public Locale getLocale() throws SDKException {
                String l = user().locale;
                return l == null ? repo.locales.get(0) : Repository.locale(l);
            }

            /** Null when not set; PropertyNotFound when set to a locale whose language is not installed. */
            public Locale getPreferredViewingLocale() throws SDKException {
                String l = user().preferredViewingLocale;
                if (l == null) {
                    return null;
                }
                Locale pvl = Repository.locale(l);
                for (Locale installed : repo.locales) {
                    if (installed.getLanguage().equals(pvl.getLanguage())) {
                        return pvl;
                    }
                }
                throw new SDKException.PropertyNotFound("preferredViewingLocale");
            }

            public boolean isUserDefaultLocale() throws SDKException {
                return user().locale == null;
            }

            public TimeZone getTimeZone() throws SDKException {
                String tz = user().timeZone;
                return tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz);
            }
        };
    }
}
