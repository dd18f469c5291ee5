package com.torvevia.webutil.jsf.clientaction;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Struct that holds bulk action results: the failed objects and the reason for each
 * failed action. Only setter and getter methods besides equals and hashCode.
 * 
 */
public class BulkResultsItem implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * HashMap from failure reason to a list of failed objects String for that reason.
   */
  private HashMap m_failedObjs = new HashMap();
  /**
   * HashMap from failed obj to the failure reason (with params if exists) String for that
   * object.
   */
  private HashMap m_failureReasons = new HashMap();

  public BulkResultsItem() {

  }

  /**
   * @return Returns the m_failureReasons.
   */
  public final HashMap getFailureReasons() {
    // Returns the stored map itself, so changes made by the caller alter this item and its
    // hashCode.
    return m_failureReasons;
  }

  /**
   * @param failureReasons The m_failureReasons to set.
   */
  public final void setFailureReasons(final HashMap failureReasons) {
    // Keeps the given reference, and null is accepted.
    m_failureReasons = failureReasons;
  }

  /**
   * @return Returns the m_failedObjs.
   */
  public final HashMap getFailedObjs() {
    // Returns the stored map itself, not a copy.
    return m_failedObjs;
  }

  /**
   * @param failedObjs The m_failedObjs to set.
   */
  public final void setFailedObjs(final HashMap failedObjs) {
    // Keeps the given reference, and null is accepted.
    m_failedObjs = failedObjs;
  }

  public int hashCode() {
    final int PRIME = 31;

    int result = 1;
    // A null map contributes 0, so hashing never throws on null fields.
    result = PRIME * result + ((m_failedObjs == null) ? 0 : m_failedObjs.hashCode());
    result = PRIME * result
        + ((m_failureReasons == null) ? 0 : m_failureReasons.hashCode());
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!getClass().getName().equals(obj.getClass().getName())) {
      return false;
    }
    BulkResultsItem other = (BulkResultsItem) obj;
    // Two null maps count as equal, but a null map never equals a non-null one.
    if (m_failureReasons == null) {
      if (other.m_failureReasons != null) {
        return false;
      }
    } else if (!m_failureReasons.equals(other.m_failureReasons)) {
      return false;
    }
    if (m_failedObjs == null) {
      if (other.m_failedObjs != null) {
        return false;
      }
    } else if (!m_failedObjs.equals(other.m_failedObjs)) {
      return false;
    }
    return true;
  }

}
