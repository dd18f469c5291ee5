package com.torvevia.webutil.wrapper;

import java.util.Hashtable;
import java.util.Map;

public class MultiBeanWrapper extends WrapperBase
{
    public void addBeanConditionally(String name, Class bean)
    throws InstantiationException,
           IllegalAccessException
    {
        // create a table if we don't already have one
        if ( state == null )
        {
            state = new Hashtable();
        }
        
        // add the new bean only if it doesn't already exist
        // in the table
        if ( ((Hashtable)state).get( name ) == null )
        {
            ((Hashtable)state).put
            ( name, bean.newInstance() );
        }
    }
    
    public void addBean(String name, Object bean)
    {
        // create a table if we don't already have one
        if ( state == null )
        {
            state = new Hashtable();
        }
        
        ((Map)state).put(name, bean);
    }
    
    public Map getBeans()
    {
        return (Map) state;
    }
}
