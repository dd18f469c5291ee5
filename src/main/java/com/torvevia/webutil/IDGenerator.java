/*
 * Hands out IDs unique per HTTP session and appKind: getGenerator finds or stores one generator in
 * the session, and getID appends its rising counter to a fixed prefix.
 */
package com.torvevia.webutil;

import java.io.Serializable;

import javax.servlet.http.HttpSession;

/**
 * Session-based ID generator
 */
public class IDGenerator
    implements Serializable
{
    private static final long serialVersionUID = 4707652741670496575L;

    private static final String SESSION_ID = "idGeneratorName";
    private static final String ID_PREFIX  = "idGeneratorPrefix";

    private long                count      = 0;

    private IDGenerator()
    {
    }

    public static IDGenerator getGenerator(final String appKind, final HttpSession session)
    {
        final String name = appKind + SESSION_ID;
        if (session.getAttribute(name) != null)
        {
            return (IDGenerator) session.getAttribute(name);
        }
        else
        {
            synchronized (IDGenerator.class)
            {
                // Checked again under the class-wide lock so two threads can't each store a
                // generator for the same name and reuse counts.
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
        // Yields idGeneratorPrefix0, then idGeneratorPrefix1.
        return ID_PREFIX + (count++);
    }
}
