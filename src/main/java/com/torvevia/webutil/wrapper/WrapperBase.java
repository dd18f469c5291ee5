package com.torvevia.webutil.wrapper;

import java.io.Serializable;

/**
 * What the bean wrappers share: the wrapped state, a bean or a table of beans.
 */
public class WrapperBase implements Serializable
{
    protected Object state;
}
