/*
 * Holds a single bean in the inherited state field, either set directly or created once from a
 * class.
 */
package com.torvevia.webutil.wrapper;

public class SingleBeanWrapper extends WrapperBase
{
    public void setBeanValueConditionally(Class bean)
    throws InstantiationException,
           IllegalAccessException
    {
        // create the bean only if none is set yet
        if ( state == null )
        {
            // Later calls keep the existing bean.
            state = bean.newInstance();
        }
    }
    
    public void setBeanValue(Object bean)
    {
        state = bean;
    }
    
    public Object getBean()
    {
        return state;
    }
}
