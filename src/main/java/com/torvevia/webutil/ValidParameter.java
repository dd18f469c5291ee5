package com.torvevia.webutil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Wraps a single value as a valid parameter, capable of serialization.  In particular, it is essential that
 * any class used to wrap a ValidParameter be made if the same manner and use the ValidParameter methods to handle serialization.
 *
 */
public class ValidParameter implements Serializable
{
    private Object value;
    private String stringRep;

    /**
     * Creates a new ValidParameter for a given Object, presumably valid.  The Object should return a valid string representation
     * by a call to the toString() Object method.
     * @param value the Object to wrap, it is presumed to be in a valid state.
     */
    public ValidParameter( Object value )
    {
        this.value = value;
        // The string form is taken once here and never refreshed, so later changes to a mutable
        // value do not show in getStringValue. A null value throws NullPointerException.
        stringRep = value.toString();
    }

    /**
     * Creates a new ValidParameter for a given Object, presumably valid.  Here, however, the String form of the parameter
     * is explicitly given (the normal string form in the HttpServletRequest).
     * @param value the Object representing the parameter once parsed.
     * @param stringRep the String representing the parameter in an HttpServletRequest.
     */
    public ValidParameter( Object value, String stringRep )
    {
        this.value = value;
        this.stringRep = stringRep;
    }

    /**
     * Get the string value of the ValidParameter - for a forward of an HttpServletRequest parameter.
     * @return the String value of the ValidParameter.
     */
    public String getStringValue()
    {
        return stringRep;
    }

    /**
     * Returns the object as a String.  This method returns stringRep from a call to toString().
     * @return the String value of the Object.
     */
    public String toString(){
        return stringRep;
    }

    /**
     * Get the url encoded string representation of the ValidParameter - this should be used
     * to embed the parameter in a Url.
     * @return the url encoded string value of the ValidParameter.
     */
    public String getUrlEncodedValue()
    {
        String returnValue;
        try
        {
            returnValue = URLEncoder.encode( getStringValue(), "utf-8" );
        }
        catch( UnsupportedEncodingException e )
        {
            // UTF-8 is a charset every Java platform must support, so this empty fallback is not
            // expected to be reached.
            returnValue = "";
        }
        return returnValue;
    }

    /**
     * Cast the wrapped Object to an Object of the given Class - this avoids redundant construction of wrapped Objects.
     * @param castClass the Class the value should be cast to.
     * @return the Object if the cast is ok, otherwise null.
     */
    public Object castValue( Class castClass )
    {
        if( castClass.isAssignableFrom( value.getClass() ) )
        {
            // Returns the wrapped instance itself when the cast fits. Example:
            // castValue(Number.class) on a wrapped Integer returns it; castValue(String.class)
            // returns null.
            return value;
        }
        return null;
    }

    /**
     * Writes value then stringRep, and readObject must read them in the same order. A value that
     * is neither Serializable nor Externalizable fails here with its class name. writeUTF also
     * throws if stringRep is null or encodes to more than 65535 bytes.
     */
    private void writeObject( ObjectOutputStream out )
        throws IOException
    {
        if( value instanceof Serializable || value instanceof Externalizable )
        {
            out.writeObject( value );
            out.writeUTF( stringRep );
        }
        else
        {
            throw new NotSerializableException( value.getClass().getName() );
        }
    }

    private void readObject( ObjectInputStream in )
        throws IOException, ClassNotFoundException
    {
        value = in.readObject();
        stringRep = in.readUTF();
    }
}
