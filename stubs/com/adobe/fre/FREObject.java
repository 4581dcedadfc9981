// Stand-in for the AIR runtime's Java API (com.adobe.fre), which is not served. An FREObject holds
// either a plain value (String, Number, Boolean) or named properties, like an ActionScript Object.
package com.adobe.fre;

import java.util.LinkedHashMap;
import java.util.Map;

public class FREObject
{
    private final Object _value;
    private final Map<String, FREObject> _properties = new LinkedHashMap<String, FREObject>();

    protected FREObject( Object value )
    {
        _value = value;
    }

    /**
     * None of these factories checks the thread; AIR throws FREWrongThreadException when they are
     * called from a thread other than the one running the FREFunction.
     */
    public static FREObject newObject( String value ) throws FREWrongThreadException
    {
        return new FREObject( value );
    }

    public static FREObject newObject( int value ) throws FREWrongThreadException
    {
        return new FREObject( value );
    }

    public static FREObject newObject( double value ) throws FREWrongThreadException
    {
        return new FREObject( value );
    }

    public static FREObject newObject( boolean value ) throws FREWrongThreadException
    {
        return new FREObject( value );
    }

    /** An instance of an ActionScript class; here every class is a plain dynamic Object. */
    public static FREObject newObject( String className, FREObject[] constructorArgs ) throws FREWrongThreadException
    {
        return new FREObject( null );
    }

    public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
    {
        return as( String.class );
    }

    public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
    {
        return as( Number.class ).intValue();
    }

    public double getAsDouble() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
    {
        return as( Number.class ).doubleValue();
    }

    public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
    {
        return as( Boolean.class );
    }

    /** A property that was never set reads as null, as an undefined one does. */
    public FREObject getProperty( String name ) throws FRETypeMismatchException, FREInvalidObjectException,
            FREASErrorException, FRENoSuchNameException, FREWrongThreadException
    {
        return _properties.get( name );
    }

    public void setProperty( String name, FREObject value ) throws FRETypeMismatchException, FREInvalidObjectException,
            FREASErrorException, FRENoSuchNameException, FREReadOnlyException, FREWrongThreadException
    {
        _properties.put( name, value );
    }

    @Override
    public String toString()
    {
        return _value != null ? String.valueOf( _value ) : "[object Object]" + _properties.keySet();
    }

    private <T> T as( Class<T> type ) throws FRETypeMismatchException
    {
        if (!type.isInstance( _value ))
        {
            throw new FRETypeMismatchException( "not a " + type.getSimpleName() + ": " + this );
        }
        return type.cast( _value );
    }
}
