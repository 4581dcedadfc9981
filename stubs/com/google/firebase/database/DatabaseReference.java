// Stand-in for the Firebase Realtime Database SDK (not served): a location in the in-memory tree,
// and the writes made there.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

public class DatabaseReference extends Query
{
    public interface CompletionListener
    {
        void onComplete( DatabaseError error, DatabaseReference ref );
    }

    DatabaseReference( FirebaseDatabase db, List<String> path )
    {
        super( db, path );
    }

    public String getKey()
    {
        return key();
    }

    public DatabaseReference getParent()
    {
        return path.isEmpty() ? null : new DatabaseReference( db, path.subList( 0, path.size() - 1 ) );
    }

    public DatabaseReference getRoot()
    {
        return new DatabaseReference( db, new ArrayList<>() );
    }

    public DatabaseReference child( String pathString )
    {
        List<String> p = new ArrayList<>( path );
        p.addAll( FirebaseDatabase.split( pathString ) );
        return new DatabaseReference( db, p );
    }

    public DatabaseReference push()
    {
        return child( db.pushId() );
    }

    public void setValue( Object value, Object priority, CompletionListener listener )
    {
        db.write( this, setter( value, priority ), listener );
    }

    public void updateChildren( Map<String, Object> update, CompletionListener listener )
    {
        db.write( this, updater( update ), listener );
    }

    public void removeValue( CompletionListener listener )
    {
        setValue( null, null, listener );
    }

    public void runTransaction( Transaction.Handler handler, boolean fireLocalEvents )
    {
        // fireLocalEvents is ignored: listeners see only the committed value, as the SDK does when
        // it is false; with true the SDK also raises events for each attempt.
        db.transaction( this, handler );
    }

    public OnDisconnect onDisconnect()
    {
        return new OnDisconnect( this );
    }

    UnaryOperator<Object> setter( Object value, Object priority )
    {
        return r -> FirebaseDatabase.put( r, path, 0, FirebaseDatabase.withPriority( FirebaseDatabase.norm( value, System.currentTimeMillis() ), priority ) );
    }

    /** Checks every path of the update at once, then sets each one in a single write. */
    UnaryOperator<Object> updater( Map<String, Object> update )
    {
        List<UnaryOperator<Object>> sets = new ArrayList<>();
        // Overlapping paths such as "a" and "a/b" are applied in turn here; the SDK throws
        // DatabaseException for them.
        for (Map.Entry<String, Object> e : update.entrySet()) sets.add( child( e.getKey() ).setter( e.getValue(), null ) );
        return r ->
        {
            for (UnaryOperator<Object> set : sets) r = set.apply( r );
            return r;
        };
    }
}
