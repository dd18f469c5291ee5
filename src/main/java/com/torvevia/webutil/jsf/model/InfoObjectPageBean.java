package com.torvevia.webutil.jsf.model;

/**
 * Declares no members of its own; all behaviour comes from ClientActionBean.
 */
public abstract class InfoObjectPageBean
    extends ClientActionBean
{
} // end class InfoObjectPageBean
