// Stand-in for the AIR runtime's Java API (com.adobe.fre), which is not served: an ActionScript
// ByteArray. Its "length" property sizes it; its bytes can be read or written while acquired.
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FREByteArray extends FREObject
{
    private byte[] _bytes = new byte[0];
    private ByteBuffer _acquired;

    protected FREByteArray()
    {
        super( null );
    }

    public static FREByteArray newByteArray() throws FREWrongThreadException
    {
        return new FREByteArray();
    }

    public void acquire() throws FREInvalidObjectException, FREWrongThreadException
    {
        _acquired = ByteBuffer.wrap( _bytes );
    }

    public ByteBuffer getBytes() throws FREInvalidObjectException, FREWrongThreadException
    {
        if (_acquired == null) throw new IllegalStateException( "ByteArray not acquired" );
        return _acquired;
    }

    public long getLength() throws FREInvalidObjectException, FREWrongThreadException
    {
        return _bytes.length;
    }

    public void release() throws FREInvalidObjectException, FREWrongThreadException
    {
        _acquired = null;
    }

    @Override
    public FREObject getProperty( String name ) throws FRETypeMismatchException, FREInvalidObjectException,
            FREASErrorException, FRENoSuchNameException, FREWrongThreadException
    {
        return "length".equals( name ) ? FREObject.newObject( _bytes.length ) : super.getProperty( name );
    }

    @Override
    public void setProperty( String name, FREObject value ) throws FRETypeMismatchException, FREInvalidObjectException,
            FREASErrorException, FRENoSuchNameException, FREReadOnlyException, FREWrongThreadException
    {
        if ("length".equals( name ))
        {
            _bytes = Arrays.copyOf( _bytes, value.getAsInt() );
        }
        else
        {
            super.setProperty( name, value );
        }
    }

    @Override
    public String toString()
    {
        return "ByteArray(" + _bytes.length + ")";
    }
}
