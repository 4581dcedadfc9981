// Stand-in for Cloud Firestore (Firebase Android SDK, not served): one in-memory database whose
// documents are kept by path; it serves the reads, applies the writes and calls the listeners.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class FirebaseFirestore
{
    private static FirebaseFirestore _instance;
    private static volatile boolean _logging;

    /**
     * Documents exist only in memory for the process's lifetime, with no server or disk cache
     * behind them, unlike the library, which keeps a persistent local cache.
     */
    private final Map<String, Map<String, Object>> _documents = new HashMap<>();
    private final List<Watch<?>> _watches = new ArrayList<>();
    private FirebaseFirestoreSettings _settings = new FirebaseFirestoreSettings.Builder().build();
    private boolean _started;
    private volatile boolean _online = true;

    public static synchronized FirebaseFirestore getInstance()
    {
        if (_instance == null) _instance = new FirebaseFirestore();
        return _instance;
    }

    public static void setLoggingEnabled( boolean enabled )
    {
        _logging = enabled;
    }

    public synchronized FirebaseFirestoreSettings getFirestoreSettings()
    {
        return _settings;
    }

    public synchronized void setFirestoreSettings( FirebaseFirestoreSettings settings )
    {
        if (_started) throw new IllegalStateException( "Firestore is already in use: its settings can only be set before any other call" );
        // The settings are stored and returned, but none of them changes how this class behaves.
        _settings = settings;
    }

    public CollectionReference collection( String path )
    {
        return new CollectionReference( started(), path( path, 1 ) );
    }

    public DocumentReference document( String path )
    {
        return new DocumentReference( started(), path( path, 0 ) );
    }

    public Task<Void> enableNetwork()
    {
        started()._online = true;
        return done( null, null );
    }

    public Task<Void> disableNetwork()
    {
        started()._online = false;
        return done( null, null );
    }

    public WriteBatch batch()
    {
        return new WriteBatch( started() );
    }

    /** Runs the function on a worker thread, then commits the transaction's writes at once. */
    public <T> Task<T> runTransaction( final Transaction.Function<T> function )
    {
        started();
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        // The function runs once, with no retry and no check that documents it read were
        // unchanged, and the offline check comes only after it ran, while the library retries on
        // contention.
        new Thread( () -> {
            try
            {
                Transaction transaction = new Transaction( this );
                T result = function.apply( transaction );
                reach( Source.SERVER );
                write( transaction._writes );
                source.setResult( result );
            }
            catch (Exception e)
            {
                source.setException( e );
            }
        }, "firestore-transaction" ).start();
        return source.getTask();
    }

    private synchronized FirebaseFirestore started()
    {
        _started = true;
        return this;
    }

    /** Checks a path: a collection (parity 1) has an odd number of segments, a document an even one. */
    static String path( String path, int parity )
    {
        String[] segments = path.split( "/", -1 );
        for (String segment : segments)
        {
            if (segment.isEmpty()) throw new IllegalArgumentException( "Invalid path (" + path + "): empty segment" );
        }
        if (segments.length % 2 != parity)
        {
            throw new IllegalArgumentException( "Invalid " + (parity == 1 ? "collection" : "document") + " path (" + path
                    + "): it has " + segments.length + " segments, a collection needs an odd number and a document an even number" );
        }
        return path;
    }

    static <T> Task<T> done( T result, Exception exception )
    {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        if (exception == null) source.setResult( result );
        else source.setException( exception );
        return source.getTask();
    }

    static void log( String format, Object... args )
    {
        if (_logging) Log.d( "Firestore", String.format( format, args ) );
    }

    void reach( Source source ) throws FirebaseFirestoreException
    {
        // Only a SERVER read fails offline; a CACHE read always succeeds, even for a document
        // never read, while the library's cache read fails when the document is not cached.
        if (source == Source.SERVER && !_online)
        {
            throw new FirebaseFirestoreException( "Failed to reach the server: the client is offline", FirebaseFirestoreException.Code.UNAVAILABLE );
        }
    }

    <T> Task<T> read( Source source, Supplier<T> snapshot )
    {
        log( "read from %s", source );
        try
        {
            reach( source );
            return done( snapshot.get(), null );
        }
        catch (FirebaseFirestoreException e)
        {
            return done( null, e );
        }
    }

    synchronized DocumentSnapshot snapshot( String path )
    {
        return new DocumentSnapshot( new DocumentReference( this, path ), _documents.get( path ) );
    }

    /** The documents directly in a collection. */
    synchronized List<DocumentSnapshot> documents( String collection )
    {
        List<DocumentSnapshot> documents = new ArrayList<>();
        for (String path : _documents.keySet())
        {
            if (path.startsWith( collection + "/" ) && path.indexOf( '/', collection.length() + 1 ) < 0) documents.add( snapshot( path ) );
        }
        return documents;
    }

    /** Applies every write or none, then lets each listener look for a change. */
    synchronized void write( List<Writes.Write> writes ) throws FirebaseFirestoreException
    {
        Map<String, Map<String, Object>> next = new HashMap<>();
        for (Writes.Write write : writes)
        {
            String path = write.path();
            next.put( path, write.change().apply( next.containsKey( path ) ? next.get( path ) : _documents.get( path ) ) );
        }
        for (Map.Entry<String, Map<String, Object>> entry : next.entrySet())
        {
            if (entry.getValue() == null) _documents.remove( entry.getKey() );
            else _documents.put( entry.getKey(), entry.getValue() );
        }
        log( "committed %d writes", writes.size() );
        for (Watch<?> watch : _watches) post( watch );
    }

    /**
     * Writes never check the network state, so they succeed offline and complete at once, while
     * the library's write task waits for the server's acknowledgement.
     */
    Task<Void> commit( List<Writes.Write> writes )
    {
        try
        {
            write( writes );
            return done( null, null );
        }
        catch (FirebaseFirestoreException e)
        {
            return done( null, e );
        }
    }

    synchronized <T> ListenerRegistration watch( Supplier<T> snapshot, EventListener<T> listener )
    {
        Watch<T> watch = new Watch<>( snapshot, listener );
        _watches.add( watch );
        post( watch );
        return watch;
    }

    private static void post( Runnable r )
    {
        new Handler( Looper.getMainLooper() ).post( r );
    }

    /** A snapshot listener: on the main looper, it hears a snapshot that differs from the last one. */
    private final class Watch<T> implements Runnable, ListenerRegistration
    {
        private final Supplier<T> _snapshot;
        private final EventListener<T> _listener;
        private T _last;
        private volatile boolean _removed;

        Watch( Supplier<T> snapshot, EventListener<T> listener )
        {
            _snapshot = snapshot;
            _listener = listener;
        }

        @Override
        public void run()
        {
            if (_removed) return;
            T snapshot = _snapshot.get();
            if (!snapshot.equals( _last ))
            {
                _last = snapshot;
                _listener.onEvent( snapshot, null );
            }
        }

        @Override
        public void remove()
        {
            _removed = true;
            synchronized (FirebaseFirestore.this)
            {
                _watches.remove( this );
            }
        }
    }
}
