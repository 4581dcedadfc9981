// Stand-in for the Firebase Realtime Database SDK (not served): a location with an order, ranges
// and a limit, read from the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query
{
    final FirebaseDatabase db;
    final List<String> path;
    private String _orderBy;            // null (by priority), "$key", "$priority", "$value" or a child path
    private Object[] _start, _end;      // { value, key or null }
    private int _limit;
    private boolean _last;

    Query( FirebaseDatabase db, List<String> path )
    {
        this.db = db;
        this.path = path;
    }

    String key()
    {
        return path.isEmpty() ? null : path.get( path.size() - 1 );
    }

    private Query copy()
    {
        Query q = new Query( db, path );
        q._orderBy = _orderBy;
        q._start = _start;
        q._end = _end;
        q._limit = _limit;
        q._last = _last;
        return q;
    }

    private Query order( String by )
    {
        // A later order silently replaces an earlier one here; the SDK throws
        // IllegalArgumentException on a second orderBy call, and likewise when startAt, endAt or a
        // limit is set twice.
        Query q = copy();
        q._orderBy = by;
        return q;
    }

    public Query orderByChild( String child )
    {
        FirebaseDatabase.split( child );
        return order( child );
    }

    public Query orderByKey()      { return order( "$key" ); }
    public Query orderByPriority() { return order( "$priority" ); }
    public Query orderByValue()    { return order( "$value" ); }

    private Query range( Object value, String key, boolean start, boolean end )
    {
        Query q = copy();
        Object[] bound = { value, key };
        if (start) q._start = bound;
        if (end) q._end = bound;
        return q;
    }

    public Query startAt( String value )              { return range( value, null, true, false ); }
    public Query startAt( String value, String key )  { return range( value, key, true, false ); }
    public Query startAt( boolean value )             { return range( value, null, true, false ); }
    public Query startAt( boolean value, String key ) { return range( value, key, true, false ); }
    public Query startAt( double value )              { return range( value, null, true, false ); }
    public Query startAt( double value, String key )  { return range( value, key, true, false ); }
    public Query endAt( String value )                { return range( value, null, false, true ); }
    public Query endAt( String value, String key )    { return range( value, key, false, true ); }
    public Query endAt( boolean value )               { return range( value, null, false, true ); }
    public Query endAt( boolean value, String key )   { return range( value, key, false, true ); }
    public Query endAt( double value )                { return range( value, null, false, true ); }
    public Query endAt( double value, String key )    { return range( value, key, false, true ); }
    public Query equalTo( String value )              { return range( value, null, true, true ); }
    public Query equalTo( String value, String key )  { return range( value, key, true, true ); }
    public Query equalTo( boolean value )             { return range( value, null, true, true ); }
    public Query equalTo( boolean value, String key ) { return range( value, key, true, true ); }
    public Query equalTo( double value )              { return range( value, null, true, true ); }
    public Query equalTo( double value, String key )  { return range( value, key, true, true ); }

    private Query limit( int limit, boolean last )
    {
        if (limit <= 0) throw new IllegalArgumentException( "Limit must be a positive integer" );
        Query q = copy();
        q._limit = limit;
        q._last = last;
        return q;
    }

    public Query limitToFirst( int limit ) { return limit( limit, false ); }
    public Query limitToLast( int limit )  { return limit( limit, true ); }

    /** Every location is held in memory, so each one always stays synced. */
    public void keepSynced( boolean keepSynced )
    {
    }

    public ValueEventListener addValueEventListener( ValueEventListener listener )
    {
        db.listen( this, listener );
        return listener;
    }

    public ChildEventListener addChildEventListener( ChildEventListener listener )
    {
        db.listen( this, listener );
        return listener;
    }

    public void removeEventListener( ValueEventListener listener )
    {
        // This removes the listener from every query it was added to, whatever this query's
        // location; the SDK removes it only from the query on which this is called.
        db.unlisten( listener );
    }

    public void removeEventListener( ChildEventListener listener )
    {
        db.unlisten( listener );
    }

    public void addListenerForSingleValueEvent( ValueEventListener listener )
    {
        FirebaseDatabase.post( () -> listener.onDataChange( snapshot() ) );
    }

    /** The location's data with the children this query selects, in its order. */
    DataSnapshot snapshot()
    {
        Object node = FirebaseDatabase.get( db.root, path );
        List<String> keys = FirebaseDatabase.keys( node ), kept = new ArrayList<>();
        keys.sort( ( a, b ) ->
        {
            int c = "$key".equals( _orderBy ) ? 0 : FirebaseDatabase.compare( sortValue( node, a ), sortValue( node, b ) );
            return c != 0 ? c : FirebaseDatabase.KEYS.compare( a, b );
        } );
        for (String k : keys) if ((_start == null || bound( node, k, _start ) >= 0) && (_end == null || bound( node, k, _end ) <= 0)) kept.add( k );
        if (_limit > 0 && kept.size() > _limit) kept = _last ? kept.subList( kept.size() - _limit, kept.size() ) : kept.subList( 0, _limit );
        if (kept.size() == keys.size()) return new DataSnapshot( key(), node, kept );
        TreeMap<String, Object> map = new TreeMap<>( FirebaseDatabase.KEYS );
        for (String k : kept) map.put( k, ((Map<?, ?>)node).get( k ) );
        return new DataSnapshot( key(), map.isEmpty() ? null : map, kept );
    }

    private Object sortValue( Object node, String k )
    {
        Object child = ((Map<?, ?>)node).get( k );
        if (_orderBy == null || _orderBy.equals( "$priority" )) return FirebaseDatabase.priority( child );
        if (_orderBy.equals( "$key" )) return k;
        return FirebaseDatabase.value( _orderBy.equals( "$value" ) ? child : FirebaseDatabase.get( child, FirebaseDatabase.split( _orderBy ) ) );
    }

    private int bound( Object node, String k, Object[] bound )
    {
        int c = "$key".equals( _orderBy ) && bound[0] instanceof String
                ? FirebaseDatabase.KEYS.compare( k, (String)bound[0] )
                : FirebaseDatabase.compare( sortValue( node, k ), bound[0] );
        return c != 0 || bound[1] == null ? c : FirebaseDatabase.KEYS.compare( k, (String)bound[1] );
    }
}
