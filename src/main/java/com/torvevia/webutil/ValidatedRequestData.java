package com.torvevia.webutil;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Implements a map of valid parameters from a HttpServletRequest instance, generalized to accept any request.
 * It validates parameters as they are loaded, and is designed for use as an Action attribute.
 *
 */
public class ValidatedRequestData implements Map, Serializable
{
    private static final long serialVersionUID = 0L;

    private boolean requestIsValid;
    private String validQueryString = "";
    /**
     * Raw parameters (as Strings) from the Request.  This is an implementation detail - do not expose this to
     * users via any public methods.
     */
    private final Map rawParameters = new HashMap();
    private final Map validators = new HashMap();
    private final Map validParams = new HashMap();

    // possible REQUEST_METHODs (do not need all 6)
    public static final String REQUEST_GET = "GET";
    public static final String REQUEST_POST = "POST";

    private static final ILogger LOG = LoggerManager.getLogger( ValidatedRequestData.class );

    /**
     * ValidatedRequestData constructor
     */
    public ValidatedRequestData( HttpServletRequest request )
    {
        // initialize runs before any parameter is read, so validators attached by a subclass are
        // in place for both passes. It runs inside this constructor, before the subclass's own
        // field initializers.
        initialize();
        this.requestIsValid = true;

        // check and decode all the parameters from the query string and the post string
        validateQueryString( request );

        // getParameterNames, used by the first pass, already lists the form fields of a POST under
        // the servlet API. The POST pass below therefore only adds names the first pass did not
        // record.
        if( request.getMethod().equals( REQUEST_POST ) )
        {
            // extract the parameters and their values from POST string
            validatePostRequest( request );
        }
    }

    /**
     * Subclasses should implement to specify valid parameters
     */
    protected void initialize()
    {

    }


    /**
     * This is just to enforce a read-only map.  Below, the Map interface is implemented forwarding
     * all Map calls to validParams and throwing an UnsupportedOperationException for any mutating calls.
     */
    public final void clear()
    {
        throw new UnsupportedOperationException( "ValidatedRequestData.clear()" );
    }

    public final boolean containsKey( Object key )
    {
        // Keys are upper-cased, so lookups ignore case; a null key throws NullPointerException.
        return validParams.containsKey( key.toString().toUpperCase() );
    }

    public final boolean containsValue( Object value )
    {
        return validParams.containsValue( value );
    }

    public final Set entrySet()
    {
        return Collections.unmodifiableMap( validParams ).entrySet();
    }

    public final Object get( Object key )
    {
        return validParams.get( key.toString().toUpperCase() );
    }

    public final boolean isEmpty()
    {
        return validParams.isEmpty();
    }

    public final Set keySet()
    {
        return Collections.unmodifiableSet( validParams.keySet() );
    }

    public final Object put( Object key, Object value )
    {
        throw new UnsupportedOperationException(
            "ValidatedRequestData.(Map<? extends String, ? extends ValidParameter> t) " );
    }

    public final void putAll( Map t )
    {
        throw new UnsupportedOperationException(
            "ValidatedRequestData.putAll(Map<? extends String, ? extends ValidParameter> t) " );
    }

    public final Object remove( Object key )
    {
        throw new UnsupportedOperationException( "ValidatedRequestData.remove(Object)" );
    }

    public final int size()
    {
        return validParams.size();
    }

    public final Collection values()
    {
        return Collections.unmodifiableCollection( validParams.values() );
    }


    /**
     * This gives the programmer the ability to check if the request as a whole is valid.  If not,
     * they should probably dump an error back to the user (via forward).  This will not happen in a normal,
     * non-malicious, situation - a malicious 3rd party will fail this check however, and they will be sent
     * an error msg.
     * @return A boolean indicating whether this request was valid (true) or not (false)
     */
    public final boolean isValid()
    {
        return this.requestIsValid;
    }


    /**
     * Helper method to return a string that is the safe version of the query string where all
     * query fields not appearing in validParams are dropped.  This is the quick way to store a
     * query string where we don't care to process the individual query string values.
     *
     * @return a String representing a safe version of the given query string
     */
    public final String getValidQueryString()
    {
        return this.validQueryString;
    }

    public final String getRawValue( String paramName )
    {
        // Null when the name was never sent, and also when it was recorded with no value.
        return (String) rawParameters.get( paramName.toUpperCase() );
    }

    /**
     * Returns are string (query string) in which we include all listed
     * parameters in the given order.
     *
     * @param parameterNames an array of parameter names.
     * @return a String suitable for using as a query string in a URL.
     */
    public final String getValidQueryString( String[] parameterNames )
    {
        return getValidQueryString( Arrays.asList( parameterNames ) );
    }

    /**
     * Names are looked up case-insensitively but written as the caller gave them, and names with
     * no valid value are skipped. Example: ["a", "b"] with only B valid as "x y" gives "b=x+y". An
     * empty collection gives "", and null is returned only if UTF-8 encoding fails.
     */
    public final String getValidQueryString( Collection parameterNames )
    {
        StringBuffer query = new StringBuffer();
        try
        {
            boolean first = true;
            //noinspection ForLoopThatDoesntUseLoopVariable
            for( Iterator iter = parameterNames.iterator(); iter.hasNext(); )
            {
                String param = (String) iter.next();
                ValidParameter validParam = (ValidParameter) validParams.get( param.toUpperCase() );
                if( validParam != null )
                {
                    if( first )
                    {
                        first = false;
                    }
                    else
                    {
                        query.append( '&' );
                    }
                    query.append( URLEncoder.encode( param, "UTF-8" ) ).
                        append( '=' ).append( validParam.getUrlEncodedValue() );
                }
            }
        }
        catch( UnsupportedEncodingException e )
        {
            LOG.warn( "", e );
            return null;
        }
        return query.toString();
    }


    public final boolean getContains( String paramName )
    {
        return rawParameters.containsKey( paramName.toUpperCase() );
    }

    public final boolean getValid( String paramName )
    {
        // Reflects validParams, so a parameter that was sent but rejected returns false here while
        // getContains returns true.
        return containsKey( paramName.toUpperCase() );
    }

    public final int getValidInt( String param )
    {
        ValidParameter validParam = (ValidParameter) validParams.get( param.toUpperCase() );
        if( validParam != null )
        {
            // Throws IllegalArgumentException when the name is absent or its value is not an
            // Integer, for example one accepted by a StringOptionValidator.
            Integer i = (Integer) validParam.castValue( Integer.class );
            if( i != null )
            {
                return i.intValue();
            }
        }
        throw new IllegalArgumentException( param );
    }

    public final String getValidString( String param )
    {
        ValidParameter validParam = (ValidParameter) validParams.get( param.toUpperCase() );
        if( validParam != null )
        {
            return validParam.getStringValue();
        }
        throw new IllegalArgumentException( param );
    }

    public final Map getValidatedIntegerParameter()
    {
        // Each call returns a new view over this request's validated data.
        return new ValidationMap( ValidationType.INT );
    }

    public final Map getValidatedStringParameter()
    {
        return new ValidationMap( ValidationType.STRING );
    }

    public final Map getURLEncodedValidatedStringParameter()
    {
        return new ValidationMap( ValidationType.STRING, true );
    }

    protected interface Validator extends Serializable
    {
        /**
         * Validate the given string (a parameter string) if it is valid, return
         * a Valid Parameter for it.
         * @param s a string version of the parameter to validate
         * @return a ValidParameter wrapper for the parameter if is valid with respect to the
         * validation, else null indicating invalid.
         */
        ValidParameter validate( String s );
    }

    /**
     * Optional Validator for StringOptions - those parameters which are just Strings not Objects.  This will restrict
     * the given parameter to certain String values.
     */
    protected static final class StringOptionValidator implements Validator, Serializable
    {
        private static final long serialVersionUID = 0L;

        private final Collection allowedValues;

        /**
         * Construct a StringOptionValidator with a list of acceptable String values for the parameter
         *
         * @param allowedValuesArray a list of String values for the parameter
         */
        public StringOptionValidator( String[] allowedValuesArray )
        {
            allowedValues = Arrays.asList( allowedValuesArray );
        }

        /**
         * Construct a StringOptionValidator with a list of acceptable String values for the parameter
         *
         * @param allowedValuesCollection a list of String values for the parameter
         */
        public StringOptionValidator( final Collection allowedValuesCollection )
        {
            allowedValues = allowedValuesCollection;
        }

        // documentation inherited
        public ValidParameter validate( String value )
        {
            // Matching ignores case but keeps the value as sent, so "TRUE" passes
            // BOOLEAN_VALIDATOR and is stored as "TRUE".
            if( helpMatch( value, allowedValues ) )
            {
                return new ValidParameter( value );
            }
            return null;
        }
    }

    /**
     * Attach a new option Validator to this object
     *
     * @param parameterName a String containing the parameter name to validate
     * @param validator     a Validator instance that will validate the Strings
     */
    protected final void attachValidator( String parameterName, Validator validator )
    {
        // Names are case-insensitive; attaching again for the same name replaces the earlier
        // validator.
        validators.put( parameterName.toUpperCase(), validator );
    }

    protected static final Validator INTEGER_VALIDATOR = new Validator()
    {
        private static final long serialVersionUID = 0L;


        public ValidParameter validate( String value )
        {
            try
            {
                // This form of the valueOf method is used to avoid octal and
                // hex interpretations, which could lead to unexpected behavior.
                Integer i = Integer.valueOf( value, 10 );
                // Radix 10 rejects "0x10" and reads "010" as 10. Values outside the int range,
                // empty strings and stray spaces throw and give null. Each rejection logs a
                // warning.
                return new ValidParameter( i );
            }
            catch( NumberFormatException e )
            {
                // The value will just fail validation
                LOG.warn( "", e );
                return null;
            }
        }
    };


    private static final String[] BOOLEAN_OPTIONS = { "true", "false" };
    protected static final Validator BOOLEAN_VALIDATOR = new StringOptionValidator( BOOLEAN_OPTIONS );


    /**
     * Scan through the list of parameters in the POST method request.
     * @param request -- the request object
     */
    private void validatePostRequest( HttpServletRequest request )
    {

        Map parameters = request.getParameterMap();

        if( parameters != null )
        {
            Set entries = parameters.entrySet();
            Iterator iter = entries.iterator();
            while( iter.hasNext() )
            {
                Map.Entry entry = (Map.Entry) iter.next();
                String name = (String) entry.getKey();

                // The first pass to record a name wins; a later occurrence of the same upper-cased
                // name is skipped.
                if( rawParameters.containsKey( name.toUpperCase() ) )
                {
                    continue;
                }

                // The name is recorded even when it carries no values, so getContains reports it.
                rawParameters.put( name.toUpperCase(), null );
                if( ( (String[]) entry.getValue() ).length == 0 )
                {
                    this.requestIsValid = false;
                }
                else
                {
                    // Only the first value is used; any further values for the same name are
                    // ignored.
                    String value = ( (String[]) entry.getValue() )[0];
                    rawParameters.put( name.toUpperCase(), value );

                    if( validateArbitraryString( value ) )
                    {
                        validateParameter( name, value );
                    }
                    else
                    {
                        this.requestIsValid = false;
                    }
                }
            }

        }
        else
        {
            // no parameter map available, fall back to the parameter names

            Enumeration names = request.getParameterNames();
            while( names.hasMoreElements() )
            {
                // Concatenation turns any element, including null, into a String.
                String name = "" + names.nextElement();

                if( rawParameters.containsKey( name.toUpperCase() ) )
                {
                    continue;
                }

                rawParameters.put( name.toUpperCase(), null );
                if( request.getParameterValues( name ).length == 0 )
                {
                    this.requestIsValid = false;
                }
                else
                {
                    String value = request.getParameterValues( name )[0];
                    rawParameters.put( name.toUpperCase(), value );

                    if( validateArbitraryString( value ) )
                    {
                        validateParameter( name, value );
                    }
                    else
                    {
                        this.requestIsValid = false;
                    }
                }
            }
        }

    }


    /**
     * Scan through the list of parameters in the GET method request.
     */
    private void validateQueryString( HttpServletRequest request )
    {
        String paramName;
        String paramValue;

        Enumeration paraNames = request.getParameterNames();

        while( paraNames.hasMoreElements() )
        {

            // loop through parameters, check and add the ones that validate into
            // the request data table
            //
            paramName = (String) paraNames.nextElement();
            paramValue = request.getParameter( paramName );

            // Stored before any check, so getRawValue and getContains also see values that were
            // rejected.
            rawParameters.put( paramName.toUpperCase(), paramValue );

            // An empty value marks the whole request invalid in this pass, whereas the POST pass
            // accepts an empty string and validates it.
            if( null == paramValue ||
                paramValue.length() == 0 ||
                !validateArbitraryString( paramValue ) )
            {
                this.requestIsValid = false;
                continue;
            }

            validateParameter( paramName, paramValue );
        }

        // if the paramter list is null, it's valid unless we add more conditions in the future.

    }


    /**
     * Validate a single parameter.  After validation completes, properly validated
     * parameters are added to the validParams Map.  We also extend the validQueryString for
     * each parameter that we validate.
     * @param paramName - the actual name of a request parameter
     * @param rawValue - the actual String value of the query value (should be decoded, escape char removed)
     */
    private void validateParameter( String paramName, String rawValue )
    {
        // A parameter without an attached validator is kept only in rawParameters: it never
        // becomes valid and does not affect requestIsValid.
        Validator validator = (Validator) validators.get( paramName.toUpperCase() );
        if( validator != null )
        {
            ValidParameter validParam = validator.validate( rawValue );
            if( validParam != null )
            {
                // Valid parameter added to valid parameters string.
                validParams.put( paramName.toUpperCase(), validParam );
                // we also extend the safeQueryString when we know we have a valid parameter for the first time
                extendSafeQueryString( paramName, validParam.getUrlEncodedValue() );
            }
        }
    }

    /**
     * Helper method to add a single valid parameter to the query string.  We use this to keep
     * the validQueryString up to date.
     * @param name - the name associated with the parameter to add
     * @param value - the (url encoded) value of the parameter
     */
    private void extendSafeQueryString( String name, String value )
    {
        // Names go in as sent and unencoded; values arrive already encoded. Example: "a" with "1"
        // then "b" with "x y" gives "a=1&b=x+y". Names differing only in case, such as "id" and
        // "ID", are both appended, while validParams keeps only the later one.
        if( this.validQueryString.length() == 0 )
        {
            // we need to start the query string
            StringBuffer start =
                new StringBuffer( name ).
                    append( "=" ).
                    append( value );
            this.validQueryString = start.toString();
        }
        else
        {
            // We extend the query string
            StringBuffer longer =
                new StringBuffer( this.validQueryString ).
                    append( "&" ).
                    append( name ).
                    append( "=" ).
                    append( value );
            this.validQueryString = longer.toString();
        }
    }


    private boolean validateArbitraryString( String value )
    {
        // Every check below must pass. Matching is by plain substring, so a value such as
        // "description" is rejected for containing "script". Any rejection logs the full value at
        // warn level.
        boolean result = true;

        // reject characters, encoded characters and patterns used for script injection
        result = result && ( -1 == value.indexOf( "<" ) );
        result = result && ( -1 == value.indexOf( "'" ) );
        result = result && ( -1 == value.indexOf( "\"" ) );
        result = result && ( -1 == value.indexOf( "|" ) );
        result = result && ( -1 == value.indexOf( "\n" ) );
        result = result && ( -1 == value.indexOf( "\r" ) );
        result = result && ( -1 == value.indexOf( "\\" ) );
        result = result && ( -1 == value.indexOf( ">" ) );
        result = result && ( -1 == value.indexOf( "%22" ) );
        result = result && ( -1 == value.indexOf( "%27" ) );
        result = result && ( -1 == value.indexOf( "%3C" ) );
        result = result && ( -1 == value.indexOf( "%3E" ) );
        result = result && ( -1 == value.indexOf( "%5C" ) );
        result = result && ( -1 == value.indexOf( "script" ) );
        // String.matches must cover the whole value, hence the leading and trailing ".*". Line
        // breaks were already rejected above, so "." here spans the entire value.
        result = result && !value.matches( ".*eval\\((.*)\\).*" );
        result = result && !value.matches( ".*[\\\"\\'][\\s]*javascript:(.*)[\\\"\\'].*" );

        if( !result )
        {
            LOG.warn( new StringBuffer( "Potential XSS attempt detected: invalid parameter string value [" ).
                append( value ).
                append( "]" ).toString() );
        }
        return result;
    }


    /**
     * Determines if the input String value equals one of the values in toMatch
     *
     * @param value   a String to match against
     * @param toMatch an array of Strings
     * @return a boolean indicating whether the value does match one of the toMatch Strings.
     */
    protected static boolean helpMatch( String value, String[] toMatch )
    {
        return helpMatch( value, Arrays.asList( toMatch ) );
    }

    /**
     * Determines if the input String value equals one of the strings in toMatch
     *
     * @param value   a String to match against
     * @param toMatch a Collection of Strings
     * @return a boolean indicating whether the value does match one of the toMatch Strings.
     */
    protected static boolean helpMatch( String value, Collection toMatch )
    {
        //noinspection ForLoopThatDoesntUseLoopVariable
        for( Iterator iter = toMatch.iterator(); iter.hasNext(); )
        {
            String allowed = (String) iter.next();
            // A null value or a null entry in toMatch throws NullPointerException.
            if( value.compareToIgnoreCase( allowed ) == 0 )
            {
                return true;
            }
        }
        return false;
    }


    public static final class ValidationType implements Serializable
    {
        private static final long serialVersionUID = 0L;

        private final int enumWorkAround;

        private ValidationType( int enumWorkAround )
        {
            this.enumWorkAround = enumWorkAround;
        }

        public final static ValidationType INT = new ValidationType( 1 );
        public final static ValidationType STRING = new ValidationType( 2 );

        /**
         * Equality rests on the int code, so a copy made by deserialization still equals INT or
         * STRING.
         */
        public boolean equals( Object obj )
        {
            if( obj instanceof ValidationType )
            {
                return this.enumWorkAround == ( (ValidationType) obj ).enumWorkAround;
            }
            return false;
        }

        public int hashCode()
        {
            return this.enumWorkAround;
        }
    }

    /**
     * Inner class: each map reads this object's current data rather than a copy, and get applies
     * the validation type on every call.
     */
    protected class ValidationMap extends AbstractMap implements Serializable
    {
        private static final long serialVersionUID = 0L;

        protected ValidationType m_validationType;
        protected boolean m_needsURLEncoding = false;

        public ValidationMap( ValidationType type )
        {
            m_validationType = type;
        }

        public ValidationMap( ValidationType type, boolean needsURLEncoding )
        {
            this( type );
            m_needsURLEncoding = needsURLEncoding;
        }

        public Set entrySet()
        {
            // Only validated names, each with the value get gives (an INT map skips values that are
            // not integers); a read-only copy, as the request's data does not change.
            Map valid = new HashMap();
            for( Iterator iter = validParams.entrySet().iterator(); iter.hasNext(); )
            {
                Map.Entry entry = (Map.Entry) iter.next();
                if( !ValidationType.INT.equals( m_validationType ) || ( (ValidParameter) entry.getValue() ).castValue( Integer.class ) != null )
                {
                    valid.put( entry.getKey(), get( entry.getKey() ) );
                }
            }
            return Collections.unmodifiableMap( valid ).entrySet();
        }

        public boolean containsKey( Object key )
        {
            if( !( key instanceof String ) )
            {
                return false;
            }
            return ValidatedRequestData.this.getContains( (String) key );
        }


        public Object get( Object key )
        {
            // Returns null for a non-String key or a name that was not validated. For INT maps, a
            // name accepted by a non-integer validator makes getValidInt throw
            // IllegalArgumentException.
            if( containsKey( key ) && ValidatedRequestData.this.getValid( (String) key ) )
            {
                if( ValidationType.INT.equals( m_validationType ) )
                {
                    return new Integer( ValidatedRequestData.this.getValidInt( (String) key ) );
                }
                String value = ( (ValidParameter) ValidatedRequestData.this.validParams.get( ( (String) key ).toUpperCase() ) ).getStringValue();
                if( m_needsURLEncoding )
                {
                    try
                    {
                        // If encoding fails, the warning is logged and the unencoded value is
                        // returned below.
                        return URLEncoder.encode( value, "utf-8" );
                    }
                    catch( UnsupportedEncodingException e )
                    {
                        LOG.warn( "", e );
                    }
                }

                return value;
            }
            return null;
        }
    }

}
