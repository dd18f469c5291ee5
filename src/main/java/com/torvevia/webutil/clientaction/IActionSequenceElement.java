/*
 * One step in an action sequence, addressed by integer ids rather than object links. Display name,
 * context path, help URL, icon URL and tooltip each have a raw getter plus an "effective" getter
 * and setter, so a caller can store resolved values without touching the raw ones. Neighbours are
 * tracked both in a chain and in a set; only the set ids have setters, so the set order is the one
 * that can be relinked after the element is built.
 */
package com.torvevia.webutil.clientaction;

import com.crystaldecisions.sdk.properties.IProperties;

public interface IActionSequenceElement {
    
    public int getId();
    
    public IProperties getProperties();
    
    public String getDisplayName();
    
    public String getEffectiveDisplayName();
    
    public void setEffectiveDisplayName(String effectiveDisplayName);
    
    public String getContextPath();
    
    public String getEffectiveContextPath();
    
    public void setEffectiveContextPath(String effectiveContextPath);
    
    public String getUrl();
    
    public String getHelpUrl();

    public String getEffectiveHelpUrl();
    
    public void setEffectiveHelpUrl(String effectiveHelpUrl);
    
    public String getEffectiveIconUrl();
    
    public void setEffectiveIconUrl(String effectiveIconUrl);
    
    public String getIconUrl();
    
    public String getEffectiveTooltip();
    
    public void setEffectiveTooltip(String effectiveTooltip);
    
    public String getTooltip();
    
    public boolean isVisible();
    
    public boolean isTerminal();
    
    /**
     * Takes a context string, unlike the fixed support flags below.
     */
    public boolean isContextSupported(String context);
    
    public boolean isSpActionSetSupported();
    
    public boolean isMpActionSetSupported();
    
    public boolean isStandaloneSupported();
    
    public int getNextActionInChainId();
    
    public int getNextActionInSetId();
    
    public int getPreviousActionInChainId();
    
    public int getPreviousActionInSetId();
    
    public void setPreviousActionInSetId(int previousActionInSetId);
    
    public void setNextActionInSetId(int nextActionInSetId);

    public String getType();
}
