package com.torvevia.webutil.jsf.model;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 *
 *   A ValidatedQueryString is used to validate an entire query string and
 *   replace it with a valid one. Specifically, this means removing any
 *   parameters that aren't recognized and recognized parameters that don't
 *   have a valid value.
 *
 *   <p> Instantiate ValidatedQueryString by passing to its constructor the
 *   string you want validated. Afterwards, ask the validated query string
 *   whether it is valid or not, and/or get back the validated string:
 *   <pre>
 * 	   String s = foo.getValidQueryString()
 * 	   int num = foo.getValidInt(name)
 * 	   String s2 = foo.getValidString(name)
 *   </pre>
 *
 *   <p> There is also a set of methods returning maps intended for use with
 *   JSF. A map returns the validated value of a parameter, or
 *   <code>null</code> if the parameter is missing or invalid. The string map
 *   is available with unencoded or URL encoded values.
 *
 *   <p> To figure out what's valid, subclass ValidatedQueryString and add a
 *   public method validateNAME(String, item), where NAME is the upper-case
 *   parameter name. For example, suppose the query string looks like:
 *   <pre>
 *   	id=764
 *   </pre>
 *
 *   The subclass could look like
 *   <pre>
 *   	public void validateID(String beforeConversion, item nm)
 *   	{
 *   	 Integer value = helpConvert(beforeConversion);
 *   	 if (value != null && value.intValue() &gt; 0)
 *   		{
 *          nm.valid = true;
 *          nm.value = value;
 *       }
 *   	}
 *   </pre>
 *
 *   If there is no validateNAME method for a given parameter, the parameter
 *   is invalid.
 */
public abstract class ValidatedQueryString
{
	/**
	 *  Creates an empty ValidatedQueryString.
	 */
    public ValidatedQueryString()
    {
    }

	/**
	 * @param rawQueryString the query string to be validated (in the expected format)
	 */
    public ValidatedQueryString(String rawQueryString)
    {
        // Runs inside the superclass constructor, before any subclass field initializers.
        // validateNAME methods must not depend on subclass fields set by initializers.
        validate(rawQueryString);
    }
 	/**
	 *
 	 *@return true if all passed-in parameters were valid.
 	 */
    public boolean isValid()
    {
        return wholeQueryStringIsValid;
    }

    /**
     *
     * @return the validated query string. The string has the form
     * 	name1=value1&name2=value2&name3=value3 ...
     * 	Names and values are kept as they appeared in the raw string.
     *  Parameters that aren't valid are left out.
     */
    public String getValidQueryString()
    {
        return validQueryString;
    }


    public boolean getContains(String name)
    {
    	// Keys are stored upper-cased, so names are looked up case-insensitively.
    	return items.containsKey(name.toUpperCase());
    }

    public boolean getValid(String name)
    {
    	item i = (item) items.get(name.toUpperCase());
        if (i == null)
            throw new IllegalArgumentException();
        // A name that appeared without a usable value is stored but invalid; this returns false
        // for it and does not throw.
        return i.valid;
    }

    public int getValidInt(String name)
    {
    	item i = (item) items.get(name.toUpperCase());
    	if (i == null)
    		throw new IllegalArgumentException();
    	if (!i.valid)
    		throw new IllegalArgumentException();
    	// The value's class must be exactly Integer.
    	if (i.value.getClass() != Integer.class)
            throw new IllegalArgumentException();
        return ((Integer) i.value).intValue();
    }

    public Map getValidatedIntegerParameter()
    {
        return new ValidationMap(ValidationType.INT);
    }

    public String getValidString(String name)
    {
        item i = (item) items.get(name.toUpperCase());
        if (i == null)
            throw new IllegalArgumentException();
        if (!i.valid)
            throw new IllegalArgumentException();
        if(i.value.getClass() != String.class)
            throw new IllegalArgumentException();
        return (String)(i.value);
    }

    public Map getValidatedStringParameter()
    {
        return new ValidationMap(ValidationType.STRING);
    }
     public Map getURLEncodedValidatedStringParameter()
    {
        return new ValidationMap(ValidationType.STRING, true);
    }
    /**
     *
     * @param raw query string
     *
     */
    private void validate(String raw)
    {
       // A TreeMap, so entrySet comes back sorted by upper-cased name.
       items = new TreeMap();

       // A null string leaves no items and still counts as valid.
       wholeQueryStringIsValid = true;

        // split up things by & and =
            if (raw == null)
                return;

            // Empty segments, as from "&&" or a trailing "&", are skipped without making the whole
            // string invalid.
            String [] params = raw.split("&");
            for (int i = 0; i < params.length; ++i)
            {
                if (params[i].length() == 0)
                    continue;

                item current = new item();
                if (params[i].indexOf("=") == -1)
                {
                	// A name without "=" is recorded but stays invalid.
                	items.put(params[i].toUpperCase(), current);
                    wholeQueryStringIsValid = false;
                    continue;
                }
                // in this case, we've got name=value.
                String [] nameValue = params[i].split("=");
                // A bare "=" splits to an empty array.
                if (nameValue.length == 0)
                {
                    wholeQueryStringIsValid = false;
                    continue;
                }
                String name = nameValue[0];
                // Input such as "=5" has an empty name; nothing is recorded for it.
                if (name == null || name.length() == 0)
                {
                    wholeQueryStringIsValid = false;
                    continue;
                }
                // The name is recorded before its value is checked, so getContains is true even
                // when the value is missing. A later duplicate name replaces the earlier item.
                items.put(name.toUpperCase(), current);
                // "a=" gives length 1, because split drops trailing empty strings.
                if (nameValue.length == 1)
                {
                    wholeQueryStringIsValid = false;
                    continue;
                }
                // Everything after the first "=", so a value may hold "=" itself.
                final String value = params[i].substring(name.length() + 1);
                if (value == null || value.length() == 0)
                {
                    wholeQueryStringIsValid = false;
                    continue;
                }

                if (!validateArbitraryString(value))
                {
                	wholeQueryStringIsValid = false;
                	continue;
                }

                // look up the public validateNAME(String, item) method
                final String methodName = "validate".concat(name.toUpperCase());
                // The method must take (String, item). getMethod finds only public methods,
                // including inherited ones, so a protected validateNAME is never called.
                final java.lang.Class[] parameterTypes = { value.getClass(),
                current.getClass() };
                Method m = null;
                try
                {
                    Class c = this.getClass();
                    m = c.getMethod(methodName, parameterTypes);
                }
                catch(NoSuchMethodException ex)
                {
                    m = null;
                }
                if(m == null)
                {
                	wholeQueryStringIsValid = false;
                	continue;
                }
                try {
                    // Only the validate method sees the UTF-8 decoded value. The valid query
                    // string keeps the raw, still-encoded text.
                    String decodedValue = URLDecoder.decode(value, "utf-8");
                    Object[] parameterObjects = { decodedValue, current };
                    // An exception thrown inside validateNAME arrives as InvocationTargetException
                    // and leaves this parameter invalid.
                    m.invoke(this, parameterObjects);
                } catch (InvocationTargetException e)
                {
                    wholeQueryStringIsValid = false;
                    continue;
                } catch (IllegalAccessException e)
                {
                   wholeQueryStringIsValid = false;
                    continue;
                } catch (UnsupportedEncodingException e)
                {
                    wholeQueryStringIsValid = false;
                    continue;
                } catch (IllegalArgumentException e)
                {
                    // A malformed "%" escape in the value.
                    wholeQueryStringIsValid = false;
                    continue;
                }
                // The validate method marks the item valid only if the value is acceptable.
                // Simply write out its name and value if it's valid. Otherwise, do nothing.

                if(current.valid)
                {
                    // For "id=764&x=1" with only validateID defined, this yields "id=764" and
                    // isValid() returns false.
                    if (validQueryString.length() == 0)
                    {
                        StringBuffer start = new StringBuffer(name).append("=").append(value);
                        validQueryString = start.toString();
                    }
                    else
                    {
                        StringBuffer longer = new StringBuffer(validQueryString).append("&").append(name).append("=").append(value);
                        validQueryString = longer.toString();
                    }
                }
                else
                {
                    wholeQueryStringIsValid = false;
                    continue;
                }
            }
    }


	protected class item
	{
		public item()
		{
			valid = false;
			value = null;
		}
		public boolean valid;
		public Object value;
	}// item

	protected Integer helpConvert(String value)
	{
		Integer result = null;
		try
		{
		    // "764" gives 764. "12a", "" and "2147483648" (beyond int range) give null.
		    result =  new Integer(value);
		}
		catch(NumberFormatException e)
		{
		    result = null;
		}

		return result;
	}

	/**
	 *
	 * @param value  string to match with any of the rest
     * @param allowed   possible values
     * @return true if any in allowed matches value, ignoring case.
     */
	protected boolean helpMatch(String value, String[] allowed)
	{
        for (int i = 0; i < allowed.length; ++i)
            if (value.compareToIgnoreCase(allowed[i]) == 0)
                return true;
		return false;
	}
	// will be called by derived classes to validate their action-specific stuff.

    protected void validateInteger(String beforeConversion, item current)
	{
		// Any parseable int is accepted, including zero and negatives.
		Integer id = helpConvert(beforeConversion);
        if(id != null)
        {
            current.valid = true;
            current.value = id;
        }
	}
	// Accepts every value.
	private boolean validateArbitraryString(String beforeConversion)
	{
		return true;
	}

    private Map items = new TreeMap();
   	private boolean wholeQueryStringIsValid = false;
   	private String validQueryString = "";


    /**
     * A live view over items. Lookups reflect the current validation state rather than a copy.
     */
    protected class ValidationMap extends AbstractMap
    {
        protected ValidationType m_validationType;
        protected boolean m_needsURLEncoding = false;

        public ValidationMap(ValidationType type)
        {
            m_validationType = type;
        }

        public ValidationMap(ValidationType type, boolean needsURLlEncoding)
        {
            m_validationType = type;
            m_needsURLEncoding = needsURLlEncoding;
        }
        public Set entrySet()
        {
             // These entries hold item objects, not the validated values that get returns.
             return ValidatedQueryString.this.items.entrySet();
        }

        public boolean containsKey(Object key)
        {
			if(!(key instanceof String))
				return false;
			return ValidatedQueryString.this.getContains((String)key);
        }

        public Object get(Object key)
        {
            // Missing or invalid names give null. In an INT map, a valid name whose value is not
            // an Integer makes getValidInt throw IllegalArgumentException.
            if(containsKey(key)&& ValidatedQueryString.this.getValid((String)key))
            {
                if(m_validationType == ValidationType.INT)
                    return new Integer(ValidatedQueryString.this.getValidInt((String)key));

                String value = ValidatedQueryString.this.getValidString((String)key);
                if(m_needsURLEncoding )
                {
                    try
                    {
                        // For example, "a b" becomes "a+b".
                        return URLEncoder.encode(value, "utf-8");
                    }
                    catch(UnsupportedEncodingException e)
                    {
                        // Every Java platform must support UTF-8, so in practice this branch does
                        // not run.
                        return value;
                    }
                }
                else
                    return value;
            }
            return null;
        }
    }
    // Type safe enum for validation type
    protected static final class ValidationType
    {
        private ValidationType(int enumWorkAround)
        {
            this.enumWorkAround = enumWorkAround;
        }

        /**
         * get compares against these instances with ==, so no other instances may be created. The
         * constructor is private for that reason.
         */
        public static final ValidationType INT = new ValidationType(1);
		public static final ValidationType STRING = new ValidationType(2);

        public boolean equals(Object obj)
        {

            if (obj instanceof ValidationType )
            {
                ValidationType other = (ValidationType) obj;
                if (this.enumWorkAround == other.enumWorkAround)
                {
                    return true;
                }
            }
            return false;
        }
		private int enumWorkAround;
    }
}
