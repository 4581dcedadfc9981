// Stand-in for the Firebase Realtime Database SDK (not served): one in-memory JSON tree with
// priorities, listeners, transactions and onDisconnect writes; callbacks run on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

public class FirebaseDatabase
{
    static final String URL = "https://demo-default-rtdb.firebaseio.com";
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /** Integer keys first, in numeric order, then the others as strings. */
    static final Comparator<String> KEYS = ( a, b ) ->
    {
        // Any key of up to 18 digits sorts as a number here, but the SDK sorts only keys that
        // parse as 32-bit integers numerically, so "10000000000" falls among the strings there.
        boolean ia = a.matches( "-?\\d{1,18}" ), ib = b.matches( "-?\\d{1,18}" );
        int c = ia && ib ? Long.compare( Long.parseLong( a ), Long.parseLong( b ) ) : Boolean.compare( ib, ia );
        return c != 0 ? c : a.compareTo( b );
    };

    private static FirebaseDatabase _instance;

    // The tree: a scalar, or a map of children that may hold ".priority"; a scalar with a priority
    // is { ".value", ".priority" }. Maps in it are never changed, a write copies the path it takes.
    Object root;
    private Object _acked;
    private boolean _online = true, _used;
    private final List<Consumer<DatabaseError>> _outstanding = new ArrayList<>();
    private final List<Map.Entry<String, UnaryOperator<Object>>> _onDisconnect = new ArrayList<>();
    private final List<Listening> _listening = new ArrayList<>();
    private final Random _random = new Random();
    private final int[] _pushRandom = new int[12];
    private long _lastPush;

    private static class Listening
    {
        final Query query;
        final Object listener;
        DataSnapshot last;

        Listening( Query query, Object listener )
        {
            this.query = query;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance()
    {
        if (_instance == null) _instance = new FirebaseDatabase();
        return _instance;
    }

    public static String getSdkVersion()
    {
        // A fixed string here, whereas the SDK reports the version of the library actually linked.
        return "21.0.0";
    }

    public DatabaseReference getReference()
    {
        return getReference( "" );
    }

    public DatabaseReference getReference( String path )
    {
        _used = true;
        return new DatabaseReference( this, split( path ) );
    }

    public DatabaseReference getReferenceFromUrl( String url )
    {
        if (!(url + "/").startsWith( URL + "/" )) throw new DatabaseException( "Invalid URL (" + url + "): the database is " + URL );
        return getReference( url.substring( URL.length() ) );
    }

    public void setPersistenceEnabled( boolean enabled )
    {
        // The argument is ignored and nothing reaches disk, so data lasts only while the process
        // runs; with true the SDK keeps its cache and pending writes on disk across restarts.
        if (_used) throw new DatabaseException( "setPersistenceEnabled() must be called before any other use of the database" );
    }

    /** Applies the onDisconnect writes, as the server does when the connection drops. */
    public void goOffline()
    {
        post( () ->
        {
            if (!_online) return;
            _online = false;
            for (Map.Entry<String, UnaryOperator<Object>> op : _onDisconnect) root = op.getValue().apply( root );
            _onDisconnect.clear();
            fire();
        } );
    }

    public void goOnline()
    {
        post( () ->
        {
            _online = true;
            _acked = null;
            complete( null );
        } );
    }

    /** Cancels the writes still waiting for the connection: the tree goes back to its state before them. */
    public void purgeOutstandingWrites()
    {
        post( () ->
        {
            if (_acked != null) root = _acked;
            _acked = null;
            complete( new DatabaseError( DatabaseError.WRITE_CANCELED, "The write was canceled by the user." ) );
            fire();
        } );
    }

    private void complete( DatabaseError error )
    {
        List<Consumer<DatabaseError>> done = new ArrayList<>( _outstanding );
        _outstanding.clear();
        for (Consumer<DatabaseError> c : done) c.accept( error );
    }

    static void post( Runnable r )
    {
        new Handler( Looper.getMainLooper() ).post( r );
    }

    void write( DatabaseReference ref, UnaryOperator<Object> op, DatabaseReference.CompletionListener listener )
    {
        post( () -> apply( ref, op, listener ) );
    }

    private void apply( DatabaseReference ref, UnaryOperator<Object> op, DatabaseReference.CompletionListener listener )
    {
        if (!_online && _acked == null) _acked = root;
        root = op.apply( root );
        fire();
        Consumer<DatabaseError> done = e -> listener.onComplete( e, ref );
        if (_online) done.accept( null );
        else _outstanding.add( done );
    }

    void onDisconnect( DatabaseReference ref, UnaryOperator<Object> op, DatabaseReference.CompletionListener listener )
    {
        post( () ->
        {
            if (op == null) _onDisconnect.removeIf( e -> e.getKey().startsWith( location( ref.path ) ) );
            else _onDisconnect.add( new AbstractMap.SimpleEntry<>( location( ref.path ), op ) );
            listener.onComplete( null, ref );
        } );
    }

    private static String location( List<String> path )
    {
        return ("/" + String.join( "/", path ) + "/").replace( "//", "/" );
    }

    /** Runs doTransaction on a worker thread; commits on the main looper, again if the data changed meanwhile. */
    void transaction( DatabaseReference ref, Transaction.Handler handler )
    {
        post( () ->
        {
            Object before = get( root, ref.path );
            Thread worker = new Thread( () ->
            {
                // If doTransaction throws, the exception goes uncaught on this worker thread and
                // onComplete is never called, and a location that keeps changing is retried
                // without end; the SDK passes a thrown exception to onComplete as an error and
                // gives up after a fixed number of retries with DatabaseError.MAX_RETRIES.
                Transaction.Result result = handler.doTransaction( new MutableData( ref.key(), before ) );
                post( () ->
                {
                    if (result.data == null) handler.onComplete( null, false, ref.snapshot() );
                    else if (!Objects.equals( before, get( root, ref.path ) )) transaction( ref, handler );
                    else apply( ref, r -> put( r, ref.path, 0, result.data.node ),
                            ( error, r ) -> handler.onComplete( error, error == null, ref.snapshot() ) );
                } );
            } );
            worker.setDaemon( true );
            worker.start();
        } );
    }

    void listen( Query query, Object listener )
    {
        post( () ->
        {
            Listening l = new Listening( query, listener );
            _listening.add( l );
            fire( l );
        } );
    }

    void unlisten( Object listener )
    {
        _listening.removeIf( l -> l.listener == listener );
    }

    private void fire()
    {
        for (Listening l : new ArrayList<>( _listening )) if (_listening.contains( l )) fire( l );
    }

    private void fire( Listening l )
    {
        DataSnapshot old = l.last, now = l.query.snapshot();
        l.last = now;
        if (l.listener instanceof ValueEventListener)
        {
            if (old == null || !Objects.equals( old.node, now.node )) ((ValueEventListener)l.listener).onDataChange( now );
            return;
        }
        ChildEventListener listener = (ChildEventListener)l.listener;
        List<String> before = old == null ? new ArrayList<>() : old.order, after = now.order;
        for (String k : before) if (!after.contains( k )) listener.onChildRemoved( old.child( k ) );
        List<String> stayed = new ArrayList<>( before ), staying = new ArrayList<>( after );
        stayed.retainAll( after );
        staying.retainAll( before );
        for (int i = 0; i < after.size(); i++)
        {
            String k = after.get( i ), previous = i == 0 ? null : after.get( i - 1 );
            if (!before.contains( k )) listener.onChildAdded( now.child( k ), previous );
            else if (!Objects.equals( old.child( k ).node, now.child( k ).node ))
            {
                listener.onChildChanged( now.child( k ), previous );
                if (stayed.indexOf( k ) != staying.indexOf( k )) listener.onChildMoved( now.child( k ), previous );
            }
        }
    }

    /** 8 characters of the time, then 12 random ones, counted up within one millisecond: ids sort by time. */
    synchronized String pushId()
    {
        long now = System.currentTimeMillis();
        if (now == _lastPush)
        {
            int i = 11;
            while (_pushRandom[i] == 63) _pushRandom[i--] = 0;
            _pushRandom[i]++;
        }
        else for (int i = 0; i < 12; i++) _pushRandom[i] = _random.nextInt( 64 );
        _lastPush = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) id[i] = PUSH_CHARS.charAt( (int)(now % 64) );
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt( _pushRandom[i] );
        return new String( id );
    }

    // ---- the tree

    static List<String> split( String path )
    {
        List<String> keys = new ArrayList<>();
        for (String k : path.split( "/" ))
        {
            if (k.matches( ".*[.#$\\[\\]].*" )) throw new DatabaseException( "Invalid path: " + path + " (keys may not hold . # $ [ ])" );
            if (!k.isEmpty()) keys.add( k );
        }
        return keys;
    }

    static Object get( Object node, List<String> path )
    {
        for (String k : path) node = node instanceof Map ? ((Map<?, ?>)node).get( k ) : null;
        return node;
    }

    @SuppressWarnings("unchecked")
    static Object put( Object node, List<String> path, int i, Object value )
    {
        if (i == path.size()) return value;
        TreeMap<String, Object> map = new TreeMap<>( KEYS );
        if (node instanceof Map && !((Map<?, ?>)node).containsKey( ".value" )) map.putAll( (Map<String, Object>)node );
        Object child = put( map.get( path.get( i ) ), path, i + 1, value );
        if (child == null) map.remove( path.get( i ) );
        else map.put( path.get( i ), child );
        return keys( map ).isEmpty() ? null : map;
    }

    static List<String> keys( Object node )
    {
        List<String> keys = new ArrayList<>();
        if (node instanceof Map) for (Object k : ((Map<?, ?>)node).keySet()) if (!((String)k).startsWith( "." )) keys.add( (String)k );
        return keys;
    }

    /** A caller's value in tree form: lists become maps by index, whole numbers longs, server values the time. */
    static Object norm( Object value, long now )
    {
        // Every ".sv" map becomes this device's clock, including ServerValue.increment, which the
        // SDK adds to the stored number; for TIMESTAMP the SDK writes the server's time.
        if (value instanceof Map && ((Map<?, ?>)value).containsKey( ".sv" )) return now;
        if (value instanceof List)
        {
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < ((List<?>)value).size(); i++) map.put( String.valueOf( i ), ((List<?>)value).get( i ) );
            value = map;
        }
        if (value instanceof Map)
        {
            TreeMap<String, Object> map = new TreeMap<>( KEYS );
            for (Map.Entry<?, ?> e : ((Map<?, ?>)value).entrySet())
            {
                Object v = norm( e.getValue(), now );
                if (v != null) map.put( String.valueOf( e.getKey() ), v );
            }
            return keys( map ).isEmpty() ? null : map;
        }
        if (value instanceof Double && (Double)value == Math.rint( (Double)value ) && Math.abs( (Double)value ) < 1e15) return ((Double)value).longValue();
        return value;
    }

    @SuppressWarnings("unchecked")
    static Object withPriority( Object node, Object priority )
    {
        if (node instanceof Map && ((Map<?, ?>)node).containsKey( ".value" )) node = ((Map<?, ?>)node).get( ".value" );
        if (node == null || (priority == null && !(node instanceof Map))) return node;
        TreeMap<String, Object> map = new TreeMap<>( KEYS );
        if (node instanceof Map) map.putAll( (Map<String, Object>)node );
        else map.put( ".value", node );
        if (priority == null) map.remove( ".priority" );
        else map.put( ".priority", priority );
        return map;
    }

    static Object priority( Object node )
    {
        return node instanceof Map ? ((Map<?, ?>)node).get( ".priority" ) : null;
    }

    /**
     * The plain value, in new maps each time; a node whose keys are all indexes from 0, with more
     * than half of those up to the largest present, is a list (missing ones null).
     */
    static Object value( Object node )
    {
        if (!(node instanceof Map)) return node;
        if (((Map<?, ?>)node).containsKey( ".value" )) return ((Map<?, ?>)node).get( ".value" );
        List<String> keys = keys( node );
        boolean indexes = !keys.isEmpty() && keys.stream().allMatch( k -> k.matches( "0|[1-9][0-9]{0,8}" ) );
        int largest = indexes ? keys.stream().mapToInt( Integer::parseInt ).max().getAsInt() : -1;
        if (indexes && 2 * keys.size() > largest + 1)
        {
            List<Object> list = new ArrayList<>( Collections.nCopies( largest + 1, null ) );
            for (String k : keys) list.set( Integer.parseInt( k ), value( ((Map<?, ?>)node).get( k ) ) );
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (String k : keys) map.put( k, value( ((Map<?, ?>)node).get( k ) ) );
        return map;
    }

    /** Order of values: null, false, true, numbers, strings, objects. */
    static int compare( Object a, Object b )
    {
        int c = Integer.compare( rank( a ), rank( b ) );
        if (c != 0 || a == null) return c;
        if (a instanceof Boolean) return ((Boolean)a).compareTo( (Boolean)b );
        if (a instanceof Number) return Double.compare( ((Number)a).doubleValue(), ((Number)b).doubleValue() );
        return a instanceof String ? ((String)a).compareTo( (String)b ) : 0;
    }

    private static int rank( Object v )
    {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }
}
