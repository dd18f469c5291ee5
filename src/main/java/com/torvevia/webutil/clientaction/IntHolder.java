/*
 * Mutable int box, used by Index.getObjectsByKey to return the page number actually served.
 */
package com.torvevia.webutil.clientaction;

class IntHolder {
    private int m_wrapped;

    /**
     * Leaves the value at the Java default of 0.
     */
    public IntHolder() { }

    public IntHolder(int wrapped) {
	m_wrapped = wrapped;
    }

    public int get() {
	return m_wrapped;
    }

    public void set(int wrapped) {
	m_wrapped = wrapped;
    }
}
