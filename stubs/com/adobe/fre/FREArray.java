// Stand-in for the AIR runtime's Java API (com.adobe.fre), which is not served: an ActionScript
// Array (or Vector) of FREObjects.
package com.adobe.fre;

import java.util.ArrayList;
import java.util.List;

public class FREArray extends FREObject
{
    private final List<FREObject> _elements = new ArrayList<FREObject>();

    protected FREArray()
    {
        super( null );
    }

    public static FREArray newArray( int numElements ) throws FREWrongThreadException
    {
        FREArray array = new FREArray();
        array.setLength( numElements );
        return array;
    }

    public long getLength() throws FREInvalidObjectException, FREWrongThreadException
    {
        return _elements.size();
    }

    public void setLength( long length )
    {
        while (_elements.size() > length) _elements.remove( _elements.size() - 1 );
        while (_elements.size() < length) _elements.add( null );
    }

    public FREObject getObjectAt( long index ) throws FREInvalidObjectException, FREWrongThreadException
    {
        return _elements.get( (int)index );
    }

    public void setObjectAt( long index, FREObject value ) throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
    {
        if (index >= _elements.size()) setLength( index + 1 );
        _elements.set( (int)index, value );
    }

    @Override
    public String toString()
    {
        return _elements.toString();
    }
}
