// Stand-in for the Firebase Realtime Database SDK (not served): the data a transaction handler
// reads and replaces.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MutableData
{
    private final String _key;
    Object node;

    MutableData( String key, Object node )
    {
        _key = key;
        this.node = node;
    }

    public String getKey()
    {
        return _key;
    }

    public Object getPriority()
    {
        return FirebaseDatabase.priority( node );
    }

    public Object getValue()
    {
        return FirebaseDatabase.value( node );
    }

    public boolean hasChildren()
    {
        return !FirebaseDatabase.keys( node ).isEmpty();
    }

    public Iterable<MutableData> getChildren()
    {
        List<MutableData> children = new ArrayList<>();
        for (String k : FirebaseDatabase.keys( node )) children.add( new MutableData( k, ((Map<?, ?>)node).get( k ) ) );
        return children;
    }

    public void setValue( Object value )
    {
        // Objects other than maps, lists, strings, booleans and numbers are stored as they are;
        // the SDK turns such a bean into a map of its properties.
        node = FirebaseDatabase.norm( value, System.currentTimeMillis() );
    }

    public void setPriority( Object priority )
    {
        node = FirebaseDatabase.withPriority( node, priority );
    }

    @Override
    public String toString()
    {
        return "MutableData { key = " + _key + ", value = " + node + " }";
    }
}
