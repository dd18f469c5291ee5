package com.torvevia.webutil;

import java.io.Serializable;

import javax.servlet.http.HttpSession;

/**
 * Session-based ID generator
 */
public class IDGenerator
    implements Serializable
{
    /**
     * This Class object is cached only to serve as the lock in getGenerator.
     */
    static Class idGeneratorClass;

    private static final String SESSION_ID = "idGeneratorName";
    private static final String ID_PREFIX  = "idGeneratorPrefix";

    private long                count      = 0;

    private IDGenerator()
    {
    }

    public static IDGenerator getGenerator(final String appKind, final HttpSession session)
    {
        // There is one generator per appKind per session, for example appKind "a" is stored under
        // "aidGeneratorName".
        final String name = appKind + SESSION_ID;
        if (session.getAttribute(name) != null)
        {
            return (IDGenerator) session.getAttribute(name);
        }
        else
        {
            Class idGenClass;
            if (idGeneratorClass == null)
            {
                idGenClass = classForName("com.torvevia.webutil.IDGenerator");
                idGeneratorClass = idGenClass;
            }
            else
            {
                idGenClass = idGeneratorClass;
            }
            // The attribute is checked again under the lock so two concurrent requests cannot both
            // store a generator. The lock is shared by all sessions.
            synchronized (idGenClass)
            {
                if (session.getAttribute(name) != null)
                    return (IDGenerator) session.getAttribute(name);

                final IDGenerator generator = new IDGenerator();
                session.setAttribute(name, generator);
                return generator;
            }
        }
    }

    public synchronized String getID()
    {
        // IDs run "idGeneratorPrefix0", "idGeneratorPrefix1", and so on. They are unique per
        // generator only, so two sessions repeat the same IDs.
        return ID_PREFIX + (count++);
    }

    static Class classForName(String s)
    {
        Class class1;
        try {
            class1 = Class.forName(s);
        } catch (ClassNotFoundException e) {
            // The missing class is raised as an Error and keeps the ClassNotFoundException as its
            // cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
        return class1;
    }
}
