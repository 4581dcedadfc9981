// Stand-in for the Firebase Realtime Database SDK (not served): the data read at a location (or
// by a query), with its children in the query's order.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot
{
    private final String _key;
    final Object node;
    final List<String> order;

    DataSnapshot( String key, Object node, List<String> order )
    {
        _key = key;
        this.node = node;
        this.order = order;
    }

    DataSnapshot child( String key )
    {
        // Takes a single key rather than a slash path, and casts the node to a map, so a scalar
        // node throws ClassCastException; the SDK's public child(path) gives an empty snapshot
        // instead.
        Object child = ((Map<?, ?>)node).get( key );
        return new DataSnapshot( key, child, FirebaseDatabase.keys( child ) );
    }

    public boolean exists()
    {
        return node != null;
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
        return !order.isEmpty();
    }

    public Iterable<DataSnapshot> getChildren()
    {
        List<DataSnapshot> children = new ArrayList<>();
        for (String k : order) children.add( child( k ) );
        return children;
    }
}
